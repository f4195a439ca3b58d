/*
 * Renders a raw expression as template text, inserted exactly as given.
 */
package io.belteria.connekt.intellij.template

class ExpressionTemplateParam(private val expression: String) : TemplateParam {
    override fun render(): String {
        return expression
    }
}
