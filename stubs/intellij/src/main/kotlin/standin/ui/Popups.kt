// Stand-in IDE: headless popups: prints the numbered items of an action group; `choose N` performs one.
package standin.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import standin.Ui
import standin.actions.Actions

object Popups {
    const val PLACE = "popup"
    private var items: List<AnAction> = emptyList()
    private lateinit var context: DataContext

    /**
     * Prints the visible items of [group], updated for [dataContext]: separators as `----`, popup subgroups
     * indented under their text; leaves and groups that perform themselves are numbered.
     */
    fun show(group: ActionGroup, dataContext: DataContext) {
        val found = mutableListOf<AnAction>()
        fun list(g: ActionGroup, indent: String) {
            var printed = false
            var separator: String? = null
            for (child in g.getChildren(Actions.event(g, PLACE, dataContext))) {
                if (child is Separator) {
                    separator = "----" + (child.text?.let { " $it" } ?: "")
                    continue
                }
                val p = Actions.update(child, PLACE, dataContext)
                if (!p.isVisible) continue
                val popup = child is ActionGroup && (p.isPopupGroup || child.isPopup)
                if (child is ActionGroup && !popup) {
                    list(child, indent)
                    continue
                }
                if (printed && separator != null) Ui.show(indent + separator)
                separator = null
                printed = true
                val number = if (!popup || p.isPerformGroup) "${found.apply { add(child) }.size}. " else ""
                val marks = (if (p.isEnabled) "" else " (disabled)") + (p.icon?.let { " [$it]" } ?: "") + (if (popup) " >" else "")
                Ui.show("$indent$number${p.text}$marks")
                if (popup) list(child, "$indent    ")
            }
        }
        Ui.show("popup:")
        list(group, "  ")
        if (found.isEmpty()) Ui.show("  (empty)")
        items = found
        context = dataContext
    }

    /** Performs item [n] of the last popup with the data context it was opened with. */
    fun choose(n: Int) {
        val action = items.getOrNull(n - 1) ?: return Ui.show("no item $n in the last popup")
        if (Actions.update(action, PLACE, context).isEnabled) Actions.perform(action, PLACE, context) else Ui.show("item $n is disabled")
    }
}
