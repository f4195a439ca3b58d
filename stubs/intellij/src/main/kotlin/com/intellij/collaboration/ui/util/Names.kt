// Stand-in for IntelliJ's collaboration UI util setName: names the component of a UI DSL cell.
package com.intellij.collaboration.ui.util

import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

fun <T : JComponent> Cell<T>.setName(name: String): Cell<T> = applyToComponent { this.name = name }
