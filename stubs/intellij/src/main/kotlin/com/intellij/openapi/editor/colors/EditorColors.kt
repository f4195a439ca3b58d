// Stand-in for IntelliJ's EditorColorsManager and EditorColorsScheme: the global scheme gives each key's default attributes.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

interface EditorColorsScheme : TextAttributesScheme {
    val defaultBackground: Color get() = Color.WHITE
}

class EditorColorsManager private constructor() {
    val globalScheme: EditorColorsScheme = object : EditorColorsScheme {
        // Each key gives only its default attributes in this stub, while an IntelliJ scheme can
        // override them.
        override fun getAttributes(key: TextAttributesKey?): TextAttributes? = key?.let { runCatching { it.defaultAttributes }.getOrNull() }
    }

    companion object {
        private val instance = EditorColorsManager()

        @JvmStatic
        fun getInstance(): EditorColorsManager = instance
    }
}
