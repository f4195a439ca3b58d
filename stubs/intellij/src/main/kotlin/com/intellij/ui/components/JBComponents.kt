// Stand-in for IntelliJ's JB Swing components (JBLabel, JBTextField, JBTextArea, JBCheckBox, JBRadioButton): the plain Swing ones.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JRadioButton
import javax.swing.JTextArea
import javax.swing.JTextField

open class JBLabel(text: String = "") : JLabel(text)

open class JBTextArea(text: String = "") : JTextArea(text)

open class JBTextField(text: String = "") : JTextField(text) {
    val emptyText = StatusText()
}

open class JBCheckBox(text: String? = null) : JCheckBox(text)

open class JBRadioButton(text: String? = null) : JRadioButton(text)
