/*
 * Pairs a property name with an IntelliJ template Expression that supplies its value.
 */
package io.belteria.connekt.intellij.script

import com.intellij.codeInsight.template.Expression

data class EnvPropertyTemplate (
    val name: String,
    val valueExpression: Expression
)
