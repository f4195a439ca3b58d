/*
 * Defines the console scratch root for Connekt, whose new files default to the .connekt.kts
 * extension.
 */
package io.belteria.connekt.intellij.scratch

import com.intellij.execution.console.ConsoleRootType

class ConnektScriptScratchRootType : ConsoleRootType("Connekt", "Connekt") {
    override fun getDefaultFileExtension(): String {
        // Give Scratch file *.connekt.kts extension
        return "connekt.kts"
    }
}
