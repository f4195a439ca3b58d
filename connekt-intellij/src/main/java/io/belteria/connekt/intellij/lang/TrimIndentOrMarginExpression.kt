package io.belteria.connekt.intellij.lang

import io.belteria.connekt.intellij.evaluateString
import org.jetbrains.kotlin.psi.KtExpression

class TrimIndentOrMarginExpression(
    val stringExpression: KtExpression,
    val marginChar: String? = null,
) {
    fun evaluateString(): String? {
        val bodyValue = stringExpression.evaluateString() ?: return null
        // As trimMargin does, only the margin string leading each line is removed, so "|a|b"
        // becomes "a|b".
        if (marginChar == null) return bodyValue
        return bodyValue.trimMargin(marginChar)
    }
}
