// Stand-in IDE: headless dialogs and messages: prints their fields and fills them from the queued answers.
package standin.ui

import standin.Answers
import standin.Ui
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JRadioButton
import javax.swing.JToggleButton
import javax.swing.text.JTextComponent

object Dialogs {
    const val COMMENT = "standin.comment"

    class Answer(val word: String, val fields: List<Pair<String, String>>, val checks: List<Pair<String, String>>) {
        val isOk: Boolean get() = word == "ok" || word == "yes"
    }

    /** The next queued answer for [what]; with none queued, prints that [what] is cancelled and gives null. */
    @JvmStatic
    fun take(what: String): Answer? {
        // A real modal dialog waits for the user, whereas here the dialog is settled at once from
        // the queue, and an empty queue acts as Cancel.
        val text = Answers.next()
        if (text == null) {
            Ui.show("  (no answer queued: $what cancelled)")
            return null
        }
        Ui.show("  answer: $text")
        return parse(text)
    }

    private fun parse(text: String): Answer {
        val rest = text.substringAfter(' ', "")
        val fields = mutableListOf<Pair<String, String>>()
        val checks = mutableListOf<Pair<String, String>>()
        val items = Regex("(^|\\s)(field|check)=").findAll(rest).toList()
        items.forEachIndexed { i, m ->
            val item = rest.substring(m.range.last + 1, items.getOrNull(i + 1)?.range?.first ?: rest.length).trim()
            val pair = item.substringBefore(':').trim() to item.substringAfter(':', "").replace("\\n", "\n")
            if (m.groupValues[2] == "field") fields += pair else checks += pair
        }
        return Answer(text.substringBefore(' ').lowercase(), fields, checks)
    }

    /** The visible components under [root], depth first; the insides of fields, buttons and labels are skipped. */
    @JvmStatic
    fun walk(root: Component?): List<Component> {
        val out = mutableListOf<Component>()
        fun visit(c: Component) {
            if (!c.isVisible) return
            out += c
            val leaf = c is JTextComponent || c is JComboBox<*> || c is AbstractButton || c is JLabel
            if (!leaf && c is Container) c.components.forEach(::visit)
        }
        root?.let(::visit)
        return out
    }

    @JvmStatic
    fun plain(text: String?): String = (text ?: "").replace(Regex("<[^>]*>"), "").trim()

    /** All label and text-field text under [root], as one line. */
    fun textOf(root: Component?): String = walk(root).mapNotNull {
        when (it) {
            is JLabel -> plain(it.text)
            is JTextComponent -> it.text
            else -> null
        }
    }.filter { it.isNotEmpty() }.joinToString(" ")

    private fun labels(all: List<Component>, c: Component, comments: Boolean) = all.filterIsInstance<JLabel>()
        .filter { it.labelFor === c && (it.getClientProperty(COMMENT) != null) == comments }
        .map { plain(it.text) }

    private fun norm(s: String) = plain(s).trimEnd(':', ' ').lowercase()

    private fun matches(all: List<Component>, c: Component, name: String): Boolean {
        val names = labels(all, c, false) + labels(all, c, true) + listOfNotNull((c as? AbstractButton)?.text)
        return names.any { norm(it) == norm(name) }
    }

    private fun fields(all: List<Component>) = all.filter { it is JTextComponent || it is JComboBox<*> }

    @JvmStatic
    fun print(root: Component?) {
        val all = walk(root)
        val fields = fields(all)
        for (c in all) {
            val label = labels(all, c, false).joinToString(" ") { if (it.endsWith(":")) "$it " else "$it: " }
            val line = when (c) {
                is JTextComponent, is JComboBox<*> -> {
                    val value = if (c is JTextComponent) c.text else (c as JComboBox<*>).selectedItem?.toString() ?: ""
                    val head = "#${fields.indexOf(c) + 1} $label"
                    if ('\n' in value) head + value.lines().joinToString("") { "\n    | $it" } else head + value.ifEmpty { "\"\"" }
                }
                is JRadioButton -> label + (if (c.isSelected) "(*) " else "( ) ") + plain(c.text)
                is JToggleButton -> label + (if (c.isSelected) "[x] " else "[ ] ") + plain(c.text)
                is JLabel -> if (c.labelFor != null || plain(c.text).isEmpty()) null else label + plain(c.text)
                else -> null
            } ?: continue
            Ui.show("  $line")
            labels(all, c, true).forEach { Ui.show("      ($it)") }
        }
    }

    @JvmStatic
    fun fill(root: Component?, answer: Answer) {
        val all = walk(root)
        val fields = fields(all)
        for ((name, value) in answer.fields) {
            val c = if (name.startsWith("#")) fields.getOrNull((name.drop(1).toIntOrNull() ?: 0) - 1)
            else fields.firstOrNull { matches(all, it, name) }
            when (c) {
                is JTextComponent -> c.text = value
                is JComboBox<*> -> (0 until c.itemCount).firstOrNull { c.getItemAt(it).toString() == value }
                    ?.let { c.selectedIndex = it }
                    ?: Ui.show("  (no item $value in $name; items: ${(0 until c.itemCount).joinToString(", ") { "${c.getItemAt(it)}" }})")
                else -> Ui.show("  (no field $name)")
            }
        }
        for ((name, value) in answer.checks) {
            val c = all.filterIsInstance<JToggleButton>().firstOrNull { matches(all, it, name) }
            if (c == null) Ui.show("  (no check box $name)") else c.isSelected = value.trim().toBoolean()
        }
    }
}
