/*
 * Registers Connekt scripts as an IDE file type bound to ConnektLanguage, giving its name,
 * description, icon and default extension.
 */
package io.belteria.connekt.intellij.scratch

import com.intellij.openapi.fileTypes.LanguageFileType
import io.belteria.connekt.intellij.ConnektIcons
import javax.swing.Icon

internal object ConnektFileType : LanguageFileType(ConnektLanguage) {
    override fun getName(): String {
        return "Connekt"
    }

    override fun getDescription(): String {
        return "Connekt scripting language"
    }

    /**
     * The extension has two parts, so these files end in .connekt.kts.
     */
    override fun getDefaultExtension(): String {
        return "connekt.kts"
    }

    override fun getIcon(): Icon {
        return ConnektIcons.CONNEKT_SCRIPT_ICON
    }

}
