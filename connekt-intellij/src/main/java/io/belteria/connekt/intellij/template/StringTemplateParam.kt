/*
 * Renders the value as a string literal through the quoted property.
 */
package io.belteria.connekt.intellij.template

class StringTemplateParam(private val value: String) : TemplateParam {

    override fun render(): String {
        return value.quoted
    }
}
