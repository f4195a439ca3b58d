// Stand-in for IntelliJ's NewItemWithTemplatesPopupPanel: a name field above a list of templates.
package com.intellij.ide.ui.newItemPopup

import java.util.Vector
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.ListCellRenderer

open class NewItemWithTemplatesPopupPanel<T>(templatesList: List<T>, renderer: ListCellRenderer<T>) : JPanel() {
    @JvmField
    protected val myTextField = JTextField()

    @JvmField
    protected val myTemplatesList = JList(Vector(templatesList)).apply { cellRenderer = renderer }

    init {
        add(myTextField)
        add(myTemplatesList)
    }
}
