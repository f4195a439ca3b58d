/*
 * Builds a popup group, labelled "Import Requests" with the import icon, that holds the three
 * import actions.
 */
package io.belteria.connekt.intellij.toolbar

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.DefaultActionGroup
import io.belteria.connekt.intellij.curl.ImportCurlAction
import io.belteria.connekt.intellij.httpclient.ImportRequestFromRestClientAction
import io.belteria.connekt.intellij.postman.ImportPostmanCollectionAction

internal fun importRequestsGroup(): DefaultActionGroup {
    return object : DefaultActionGroup(
        ImportRequestFromRestClientAction(),
        ImportPostmanCollectionAction(),
        ImportCurlAction(),
    ) {
        init {
            // With isPopup set, the group shows as one button that opens a menu, instead of adding
            // its children inline.
            isPopup = true
            templatePresentation.text = "Import Requests"
            templatePresentation.icon = AllIcons.ToolbarDecorator.Import
        }
    }
}
