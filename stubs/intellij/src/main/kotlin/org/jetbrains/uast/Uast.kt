// Stand-in for UAST: a Kotlin expression seen as a UExpression, evaluated when it is a constant.
package org.jetbrains.uast

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtExpression
import standin.kotlin.evaluateConstant

interface UElement

interface UExpression : UElement {
    fun evaluate(): Any?
}

class KotlinUExpression(private val expression: KtExpression) : UExpression {
    override fun evaluate(): Any? = evaluateConstant(expression)
}

inline fun <reified T : UElement> PsiElement?.toUElementOfType(): T? =
    (this as? KtExpression)?.let(::KotlinUExpression) as? T

fun UExpression.evaluateString(): String? = evaluate() as? String
