// Stand-in IDE: the ActionManager: actions and groups from the `<actions>` of every descriptor (added to groups last), and headless toolbars.
package standin.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.JDOMUtil
import org.jdom.Element
import standin.Ide
import standin.ui.NamedIcon
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

class ActionManagerImpl : ActionManager() {
    private val actions = ConcurrentHashMap<String, AnAction>()
    private val ids = ConcurrentHashMap<AnAction, String>()
    private val log = Logger.getInstance(ActionManagerImpl::class.java)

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
            for ((action, groupId) in additions) (actions[groupId] as? DefaultActionGroup)?.add(action) ?: log.warn("no group $groupId")
        }
    }

    /** Reads an `<action>`, `<group>`, `<separator>` or `<reference>` element into [parent]. */
    private fun read(e: Element, parent: DefaultActionGroup?, additions: MutableList<Pair<AnAction, String>>) {
        val action: AnAction = when (e.name) {
            "separator" -> e.getAttributeValue("text")?.let(::Separator) ?: Separator.getInstance()
            "reference" -> actions[e.getAttributeValue("ref") ?: e.getAttributeValue("id")] ?: return
            "action", "group" -> {
                val a = try {
                    e.getAttributeValue("class")?.let(::instantiate) ?: DefaultActionGroup()
                } catch (t: Throwable) {
                    return log.warn("cannot create action ${e.getAttributeValue("id")}: $t")
                }
                val p = a.templatePresentation
                e.getAttributeValue("text")?.let { p.text = it }
                e.getAttributeValue("description")?.let { p.description = it }
                e.getAttributeValue("icon")?.let { p.icon = icon(it) }
                e.getAttributeValue("popup")?.let { (a as? ActionGroup)?.isPopup = it == "true" }
                e.getAttributeValue("id")?.let { id ->
                    // overrides="true": the new action takes the old one's place in every group
                    actions[id]?.let { old ->
                        actions.values.filterIsInstance<DefaultActionGroup>().forEach { it.replaceAction(old, a) }
                        additions.replaceAll { if (it.first === old) a to it.second else it }
                    }
                    registerAction(id, a)
                }
                if (a is DefaultActionGroup && e.name == "group") for (child in e.children) read(child, a, additions)
                for (add in e.getChildren("add-to-group")) additions += a to add.getAttributeValue("group-id")
                a
            }
            else -> return
        }
        parent?.add(action)
    }

    private fun instantiate(className: String): AnAction {
        val cls = Class.forName(className, true, javaClass.classLoader)
        return (runCatching { cls.getField("INSTANCE").get(null) }.getOrNull()
            ?: cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()) as AnAction
    }

    /** `AllIcons.General.Add` or `pkg.Icons.NAME` give that field's icon; anything else a NamedIcon. */
    private fun icon(name: String): Icon {
        val parts = (if (name.startsWith("AllIcons.")) "com.intellij.icons.$name" else name).split('.')
        for (i in parts.size - 1 downTo 1) {
            val cls = runCatching { Class.forName(parts.subList(0, i).joinToString(".") + parts.subList(i, parts.size - 1).joinToString("") { "$$it" }) }
            cls.mapCatching { it.getField(parts.last()).get(null) as Icon }.getOrNull()?.let { return it }
        }
        return NamedIcon(name)
    }

    override fun getAction(actionId: String): AnAction? = load().let { actions[actionId] }

    override fun getId(action: AnAction): String? = load().let { ids[action] }

    override fun registerAction(actionId: String, action: AnAction) {
        load()
        actions.put(actionId, action)?.let { ids.remove(it) }
        ids[action] = actionId
    }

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
