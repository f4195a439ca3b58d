/*
 * A contract for values that render themselves as template source text.
 */
package io.belteria.connekt.intellij.template

interface TemplateParam {
    fun render(): String
}
