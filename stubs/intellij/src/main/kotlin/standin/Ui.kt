// Stand-in IDE: what a person would see (dialogs, messages, hints, balloons, popups, opened links), printed and recorded.
package standin

import java.util.concurrent.CopyOnWriteArrayList

object Ui {
    private val shown = CopyOnWriteArrayList<String>()

    /** Every line shown since the last [clear]. */
    val lines: List<String> get() = shown.toList()

    fun show(line: String) {
        shown += line
        println(line)
    }

    fun clear() = shown.clear()
}
