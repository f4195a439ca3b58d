// Stand-in for IntelliJ's BrowserUtil: prints the address it would open in the browser.
package com.intellij.ide

import standin.Ui

object BrowserUtil {
    @JvmStatic
    fun browse(url: String) = Ui.show("browser: $url")
}
