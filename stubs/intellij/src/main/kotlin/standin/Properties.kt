// Stand-in IDE: PropertiesComponent kept in memory (one for the application, one per project).
package standin

import com.intellij.ide.util.PropertiesComponent
import java.util.concurrent.ConcurrentHashMap

/**
 * Values stay in memory only, so nothing set in one run is there in the next. Plain values and
 * lists are kept apart under the same names, and unsetValue clears both.
 */
internal class StandinPropertiesComponent : PropertiesComponent() {
    private val values = ConcurrentHashMap<String, String>()
    private val lists = ConcurrentHashMap<String, List<String>>()

    override fun unsetValue(name: String) {
        values.remove(name)
        lists.remove(name)
    }
    override fun isValueSet(name: String) = values.containsKey(name) || lists.containsKey(name)
    override fun getValue(name: String): String? = values[name]
    override fun setValue(name: String, value: String?) {
        if (value == null) values.remove(name) else values[name] = value
    }
    override fun setValue(name: String, value: String?, defaultValue: String?) = setValue(name, value.takeIf { it != defaultValue })
    override fun setValue(name: String, value: Float, defaultValue: Float) = setValue(name, value.toString(), defaultValue.toString())
    override fun setValue(name: String, value: Int, defaultValue: Int) = setValue(name, value.toString(), defaultValue.toString())
    override fun setValue(name: String, value: Boolean, defaultValue: Boolean) = setValue(name, value.toString(), defaultValue.toString())
    override fun getValues(name: String) = getList(name)?.toTypedArray()
    override fun setValues(name: String, values: Array<String>?) = setList(name, values?.toList())
    override fun getList(name: String): List<String>? = lists[name]
    override fun setList(name: String, values: Collection<String>?) {
        if (values.isNullOrEmpty()) lists.remove(name) else lists[name] = values.toList()
    }
    override fun updateValue(name: String, newValue: Boolean): Boolean {
        val old = values.put(name, newValue.toString())
        return old != newValue.toString()
    }
}
