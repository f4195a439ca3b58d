/*
 * Decides whether a Kotlin string literal is the request URL of a request-builder call and, if so,
 * returns its URL and request method. The parser climbs the syntax tree from the literal to the
 * enclosing call, then resolves that call with the Kotlin Analysis API. It requires two
 * annotations: RequestPath on the parameter the literal fills, and RequestBuilderCall on the
 * called function. parseRequestMethod then reads the method from the function's Request
 * annotation.
 */
package io.belteria.connekt.intellij.reference

import io.belteria.connekt.intellij.evaluateString
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.permissions.KaAllowAnalysisFromWriteAction
import org.jetbrains.kotlin.analysis.api.permissions.KaAllowAnalysisOnEdt
import org.jetbrains.kotlin.analysis.api.permissions.allowAnalysisFromWriteAction
import org.jetbrains.kotlin.analysis.api.permissions.allowAnalysisOnEdt
import org.jetbrains.kotlin.analysis.api.resolution.successfulFunctionCallOrNull
import org.jetbrains.kotlin.analysis.api.resolution.symbol
import org.jetbrains.kotlin.analysis.api.symbols.KaValueParameterSymbol
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.KtValueArgumentList
import org.jetbrains.kotlin.psi.psiUtil.plainContent

object ConnektRequestPathParser {

    @OptIn(KaAllowAnalysisFromWriteAction::class, KaAllowAnalysisOnEdt::class)
    fun parseRequestInfoIfUrlExpression(stringExpression: KtStringTemplateExpression): RequestInfo? {
        // Only a literal passed directly as a call argument qualifies; a literal that is nested in
        // a larger expression or stored in a variable returns null.
        val valueArgument = stringExpression.parent as? KtValueArgument ?: return null
        val argumentList = valueArgument.parent as? KtValueArgumentList ?: return null
        val callExpression = argumentList.parent as? KtCallExpression ?: return null

        // These wrappers let analysis run even when called on the event dispatch thread or inside
        // a write action.
        allowAnalysisFromWriteAction {
            allowAnalysisOnEdt {
                analyze(callExpression) {
                    // Unresolved or failed resolutions give null here, so no request info is
                    // produced.
                    val functionCall = callExpression.resolveToCall()
                        ?.successfulFunctionCallOrNull() ?: return null
                    // The mapping is keyed by argument expression, so the literal itself finds the
                    // parameter it is bound to.
                    val argumentSignature = functionCall.argumentMapping[stringExpression]
                    val argumentSymbol: KaValueParameterSymbol = argumentSignature?.symbol ?: return null
                    val pathArgumentAnnotation = argumentSymbol.findRequestPathAnnotation()
                    if (pathArgumentAnnotation == null) {
                        return null
                    }
                    val functionSymbol = functionCall.partiallyAppliedSymbol.symbol
                    val requestBuilderCallAnnotation = functionSymbol.findRequestBuilderCallAnnotation()
                    if (requestBuilderCallAnnotation == null) {
                        return null
                    }
                    // May be null when the function has no Request annotation; the info is still
                    // returned with a null method.
                    val requestMethod = parseRequestMethod(functionSymbol)

                    // Falls back to the literal's plain content when evaluateString yields null.
                    val url = stringExpression.evaluateString() ?: stringExpression.plainContent
                    return RequestInfo(url, requestMethod)
                }
            }
        }
    }
}
