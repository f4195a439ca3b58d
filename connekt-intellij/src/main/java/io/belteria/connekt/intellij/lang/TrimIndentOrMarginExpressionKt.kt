/*
 * Builds a TrimIndentOrMarginExpression from a dot-qualified call whose selector resolves to
 * kotlin.text trimIndent or trimMargin, and keeps the receiver as the string to evaluate.
 * trimIndent gives no margin, trimMargin gives a margin string, and any other selector gives null.
 */
@file:JvmName("TrimIndentOrMarginExpressionKt")

package io.belteria.connekt.intellij.lang

import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.resolution.singleFunctionCallOrNull
import org.jetbrains.kotlin.analysis.api.resolution.symbol
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtLiteralStringTemplateEntry
import org.jetbrains.kotlin.psi.KtStringTemplateExpression

fun TrimIndentOrMarginExpression(dotQualifiedExpression: KtDotQualifiedExpression): TrimIndentOrMarginExpression? {
    val callExpression: KtCallExpression = dotQualifiedExpression.selectorExpression as? KtCallExpression ?: return null

    // Matching on the resolved callable id means a function with the same name from another
    // package is not taken.
    if (callExpression.hasCallableId(FqName("kotlin.text"), Name.identifier("trimIndent"))) {
        return TrimIndentOrMarginExpression(dotQualifiedExpression.receiverExpression)
    } else if (
        callExpression.hasCallableId(FqName("kotlin.text"), Name.identifier("trimMargin"))
    ) {
        // Falls back to trimMargin's default prefix when it isn't a plain literal
        val marginChar = (callExpression.valueArguments.getOrNull(0)
            ?.getArgumentExpression() as? KtStringTemplateExpression)?.let { stringAtom: KtStringTemplateExpression ->
                stringAtom
                    .entries
                    .singleOrNull()
                    ?.let {
                        // Only a single plain literal entry counts, so trimMargin(">") gives ">"
                        // while a template such as trimMargin("$p") falls back to "|".
                        if (it is KtLiteralStringTemplateEntry) it.text else null
                    }
            } ?: "|"


        return TrimIndentOrMarginExpression(dotQualifiedExpression.receiverExpression, marginChar)
    }

    return null
}

private fun KtCallExpression.hasCallableId(
    packageName: FqName,
    callableName: Name,
): Boolean = analyze(this) {
    // Opens its own analysis session, and a call that doesn't resolve to exactly one function call
    // compares as false.
    this@hasCallableId.resolveToCall()?.singleFunctionCallOrNull()?.symbol?.callableId ==
        CallableId(packageName, callableName)
}
