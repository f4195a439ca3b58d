/*
 * A popup panel for naming a new script and choosing where it goes, with each ScriptLocation shown
 * by its own label and icon. The first location is preselected when the panel is created. Callers
 * read the trimmed name and the chosen location from the panel's getters.
 */
package io.belteria.connekt.intellij.action

import com.intellij.icons.AllIcons
import com.intellij.ide.ui.newItemPopup.NewItemWithTemplatesPopupPanel
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBLabel

class CreateConnektScriptPopupPanel :
    NewItemWithTemplatesPopupPanel<ScriptLocation>(
        ScriptLocation.entries,
        SimpleListCellRenderer.create<ScriptLocation> { label: JBLabel, value: ScriptLocation?, _: Int ->
            when (value) {
                ScriptLocation.SCRATCHES -> {
                    label.text = "In Scratches"
                    label.icon = AllIcons.Scope.Scratches
                }

                ScriptLocation.PROJECT -> {
                    label.text = "In Project"
                    label.icon = AllIcons.Nodes.Module
                }

                // A null cell value leaves the label as it is.
                null -> {}
            }
        }) {
    init {
        // Preselects the first entry, SCRATCHES, so a location is chosen even if the user never
        // touches the list.
        myTemplatesList.selectedIndex = 0
    }

    val scriptName: String
        get() = myTextField.text.trim()

    // Falls back to SCRATCHES when nothing is selected, matching the default set in init.
    val scriptLocation: ScriptLocation
        get() = myTemplatesList.selectedValue ?: ScriptLocation.SCRATCHES

}
