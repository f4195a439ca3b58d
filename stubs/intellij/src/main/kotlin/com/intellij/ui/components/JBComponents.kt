// Stand-in for IntelliJ's JB Swing components (JBLabel, JBTextField, JBTextArea, JBCheckBox, JBRadioButton): the plain Swing ones.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JRadioButton
import javax.swing.JTextArea
import javax.swing.JTextField

open class JBLabel : JLabel()

class JBTextArea : JTextArea()

class JBTextField : JTextField() {
    val emptyText = StatusText()
}

class JBCheckBox(text: String) : JCheckBox(text)

class JBRadioButton(text: String) : JRadioButton(text)
