// Stand-in for IntelliJ's look classes (JBColor, SimpleListCellRenderer, ColoredTreeCellRenderer): plain Swing, light theme only.
package com.intellij.ui

import com.intellij.ui.components.JBLabel
import java.awt.Color
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.tree.TreeCellRenderer

/**
 * The dark value is ignored, so the regular color is used under every theme.
 */
open class JBColor(regular: Int, dark: Int) : Color(regular) {
    companion object {
        @JvmField
        val GRAY = JBColor(Color.GRAY.rgb, Color.GRAY.rgb)

        @JvmStatic
        fun foreground(): Color = Color.BLACK

        @JvmStatic
        fun namedColor(name: String, defaultColor: Color): JBColor = JBColor(defaultColor.rgb, defaultColor.rgb)
    }
}

abstract class SimpleListCellRenderer<T> : JBLabel(), ListCellRenderer<T> {
    fun interface Customizer<T> {
        fun customize(label: JBLabel, value: T?, index: Int)
    }

    companion object {
        @JvmStatic
        fun <T> create(customizer: Customizer<in T>): SimpleListCellRenderer<T> = object : SimpleListCellRenderer<T>() {
            override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): Component {
                text = ""
                icon = null
                customizer.customize(this, value, index)
                return this
            }
        }
    }
}

abstract class ColoredTreeCellRenderer : JComponent(), TreeCellRenderer
