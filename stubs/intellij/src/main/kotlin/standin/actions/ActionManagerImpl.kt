// Stand-in IDE: the ActionManager: actions and groups from the `<actions>` of every descriptor (added to groups last), and headless toolbars.
package standin.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.util.JDOMUtil
import org.jdom.Element
import standin.Ide
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

class ActionManagerImpl : ActionManager() {
    private val actions = ConcurrentHashMap<String, AnAction>()

    @Volatile
    private var loaded = false

    /** Reads the descriptors on first use (not in the constructor: action constructors may ask for the ActionManager). */
    private fun load() {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            loaded = true
            val additions = mutableListOf<Pair<AnAction, String>>()
            for (url in Ide.descriptorFiles) {
                val root = url.openStream().use { JDOMUtil.load(it) }
                for (section in root.getChildren("actions")) for (e in section.children) read(e, null, additions)
            }
            for ((action, groupId) in additions) (actions.getValue(groupId) as DefaultActionGroup).add(action)
        }
    }

    /** Reads an `<action>`, `<group>`, `<separator>` or `<reference>` element into [parent]. */
    private fun read(e: Element, parent: DefaultActionGroup?, additions: MutableList<Pair<AnAction, String>>) {
        val action: AnAction = when (e.name) {
            "separator" -> Separator.getInstance()
            "reference" -> actions.getValue(e.getAttributeValue("ref"))
            "action", "group" -> {
                val a = e.getAttributeValue("class")?.let { Class.forName(it, true, javaClass.classLoader).getDeclaredConstructor().newInstance() as AnAction }
                    ?: DefaultActionGroup()
                val p = a.templatePresentation
                e.getAttributeValue("text")?.let { p.text = it }
                e.getAttributeValue("icon")?.let { p.icon = icon(it) }
                e.getAttributeValue("popup")?.let { (a as ActionGroup).isPopup = it == "true" }
                e.getAttributeValue("id")?.let { id ->
                    // overrides="true": the new action takes the old one's place in every group
                    actions[id]?.let { old -> actions.values.filterIsInstance<DefaultActionGroup>().forEach { it.replaceAction(old, a) } }
                    actions[id] = a
                }
                if (a is DefaultActionGroup) for (child in e.children) read(child, a, additions)
                for (add in e.getChildren("add-to-group")) additions += a to add.getAttributeValue("group-id")
                a
            }
            else -> return
        }
        parent?.add(action)
    }

    /** `AllIcons.General.Add` gives that field's icon. */
    private fun icon(name: String): Icon {
        val parts = name.split('.')
        return Class.forName("com.intellij.icons." + parts.dropLast(1).joinToString("$")).getField(parts.last()).get(null) as Icon
    }

    override fun getAction(actionId: String): AnAction? = load().let { actions[actionId] }

    override fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = Toolbar(place, group)

    /** A toolbar: a component that knows its group, place and target component. */
    class Toolbar(private val place: String, private val group: ActionGroup) : JPanel(), ActionToolbar {
        private var target: JComponent? = null
        override fun getComponent(): JComponent = this
        override fun getTargetComponent() = target
        override fun setTargetComponent(component: JComponent?) {
            target = component
        }

        override fun getActionGroup() = group
        override fun getPlace() = place
    }
}
