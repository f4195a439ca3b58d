/*
 * A menu action with an external-link icon and an empty description that opens its fixed URL in
 * the browser through BrowserUtil.
 */
package io.belteria.connekt.intellij.examples

import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.NlsActions

internal class BrowseUrlAction(@NlsActions.ActionText name: String, private val link: String) :
    AnAction(name, "", AllIcons.Ide.External_link_arrow) {

    override fun actionPerformed(e: AnActionEvent) {
        BrowserUtil.browse(link)
    }
}
