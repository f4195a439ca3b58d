package io.belteria.connekt.intellij.lang

import io.belteria.connekt.intellij.evaluateString
import org.jetbrains.kotlin.psi.KtExpression

class TrimIndentOrMarginExpression(
    val stringExpression: KtExpression,
    val marginChar: String? = null,
) {
    fun evaluateString(): String? {
        val bodyValue = stringExpression.evaluateString() ?: return null
        // Every occurrence of the margin string is removed, not just leading ones, so "|a|b"
        // becomes "ab".
        if (marginChar == null) return bodyValue
        return bodyValue.replace(marginChar, "")
    }
}
