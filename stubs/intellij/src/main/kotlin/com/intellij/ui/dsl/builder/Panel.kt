// Stand-in for IntelliJ's Kotlin UI DSL (com.intellij.ui.dsl.builder): rows of plain Swing components with bindings, for headless dialogs.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.ValidationInfoBuilder
import standin.ui.Dialogs
import java.awt.FlowLayout
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JToggleButton
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

sealed interface Align {
    companion object {
        val FILL: Align = AlignX.FILL
    }
}

sealed interface AlignX : Align {
    object FILL : AlignX
}

enum class LabelPosition { LEFT, TOP }

enum class RowLayout { LABEL_ALIGNED }

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it, null).init() }

class Panel internal constructor(internal val dialogPanel: DialogPanel, internal val group: ButtonsGroup?) {
    fun row(label: String? = null, init: Row.() -> Unit): Row {
        val row = Row(this, JPanel(FlowLayout(FlowLayout.LEFT)).also { dialogPanel.add(it) })
        if (label != null) row.rowLabel = JLabel(label).also { row.component.add(it) }
        row.init()
        return row
    }

    fun separator(): Row = row { cell(JSeparator()) }

    fun buttonsGroup(init: Panel.() -> Unit): ButtonsGroup =
        ButtonsGroup(dialogPanel).also { Panel(dialogPanel, it).init() }
}

class Row internal constructor(private val parent: Panel, internal val component: JPanel) {
    internal var rowLabel: JLabel? = null

    fun <T : JComponent> cell(component: T): Cell<T> {
        this.component.add(component)
        rowLabel?.let { if (it.labelFor == null) it.labelFor = component }
        return Cell(component, this, parent.dialogPanel)
    }

    fun label(text: String): Cell<JLabel> = cell(JLabel(text))
    fun textField(): Cell<JBTextField> = cell(JBTextField())
    fun textArea(): Cell<JBTextArea> = cell(JBTextArea())
    fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

    fun radioButton(text: String, value: Any?): Cell<JBRadioButton> =
        cell(JBRadioButton(text)).also { parent.group?.add(it.component, value) }

    /**
     * Row resizing and layout settings are ignored here.
     */
    fun resizableRow(): Row = this
    fun layout(rowLayout: RowLayout): Row = this

    fun visibleIf(predicate: ComponentPredicate): Row {
        predicate.addListener { component.isVisible = it }
        component.isVisible = predicate()
        return this
    }
}

class Cell<out T : JComponent> internal constructor(val component: T, private val row: Row, internal val dialogPanel: DialogPanel) {
    /**
     * Alignment, column resizing and focus requests are ignored here, where IntelliJ's DSL applies
     * them to the layout and initial focus.
     */
    fun align(align: Align): Cell<T> = this
    fun resizableColumn(): Cell<T> = this
    fun focused(): Cell<T> = this

    fun applyToComponent(task: T.() -> Unit): Cell<T> {
        component.task()
        return this
    }

    fun label(label: String, position: LabelPosition): Cell<T> {
        // The label always goes just before the component, whatever the position, where IntelliJ
        // puts a TOP label above the cell.
        row.component.add(JLabel(label).also { it.labelFor = component }, row.component.components.indexOf(component))
        return this
    }

    fun comment(comment: String): Cell<T> {
        // The comment is appended as a label at the end of the row, marked with Dialogs.COMMENT,
        // not shown below the cell as in IntelliJ.
        row.component.add(JLabel(comment).also {
            it.labelFor = component
            it.putClientProperty(Dialogs.COMMENT, true)
        })
        return this
    }

    fun onApply(callback: () -> Unit): Cell<T> {
        dialogPanel.applyCallbacks += callback
        return this
    }

    fun validationOnApply(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> {
        dialogPanel.validations += { ValidationInfoBuilder().callback(component) }
        return this
    }
}

class ButtonsGroup internal constructor(internal val dialogPanel: DialogPanel) {
    private val swingGroup = ButtonGroup()
    internal val buttons = mutableListOf<Pair<JBRadioButton, Any?>>()

    internal fun add(button: JBRadioButton, value: Any?) {
        swingGroup.add(button)
        buttons += button to value
    }
}

private fun <T : JComponent, V> Cell<T>.bindValue(get: () -> V, set: (V) -> Unit, componentGet: (T) -> V, componentSet: (T, V) -> Unit): Cell<T> {
    componentSet(component, get())
    dialogPanel.resetCallbacks += { componentSet(component, get()) }
    return onApply { set(componentGet(component)) }
}

fun <T : JTextComponent> Cell<T>.text(text: String): Cell<T> = applyToComponent { this.text = text }

fun <T : JTextComponent> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> =
    bindValue(prop::get, prop::set, { it.text }, { c, v -> c.text = v })

fun <T : JTextComponent> Cell<T>.bindText(prop: ObservableMutableProperty<String>): Cell<T> =
    bindValue(prop::get, prop::set, { it.text }, { c, v -> c.text = v })

fun <T : JToggleButton> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> =
    bindValue(prop::get, prop::set, { it.isSelected }, { c, v -> c.isSelected = v })

val Cell<JToggleButton>.selected: ComponentPredicate
    get() = object : ComponentPredicate() {
        override fun invoke() = component.isSelected
        override fun addListener(listener: (Boolean) -> Unit) = component.addItemListener { listener(component.isSelected) }
    }

fun <T : Any> ButtonsGroup.bind(prop: KMutableProperty0<T>): ButtonsGroup {
    val reset = { buttons.firstOrNull { it.second == prop.get() }?.first?.isSelected = true }
    reset()
    dialogPanel.resetCallbacks += reset
    dialogPanel.applyCallbacks += {
        @Suppress("UNCHECKED_CAST")
        buttons.firstOrNull { it.first.isSelected }?.let { prop.set(it.second as T) }
    }
    return this
}
