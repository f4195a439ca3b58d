/*
 * Maps an HTTP status code to a coloured circle emoji by its hundreds class.
 */
package io.belteria.connekt.intellij.run.console

object HttpMethodIcons {

    /**
     * Integer division picks the class, e.g. 404/100 = 4 gives red. Codes outside 100–599, e.g. 0
     * or 600, fall to yellow.
     */
    fun statusIcon(status: Int): String = when (status / 100) {
        1 -> "\uD83D\uDD35"  // 🔵
        2 -> "\uD83D\uDFE2"  // 🟢
        3 -> "\uD83D\uDFE1"  // 🟡
        4 -> "\uD83D\uDD34"  // 🔴
        5 -> "\uD83D\uDD34"  // 🔴
        else -> "\uD83D\uDFE1"  // 🟡
    }
}
