/*
 * Finds the Content-Type value set by a header call in the block around a given element.
 * findContentType climbs to the nearest enclosing block and checks that block's direct child calls
 * in order. Each call is resolved in an analysis session, and its arguments are matched through
 * annotations on their parameters. A separate header name and value are tried first, then a single
 * header argument written as a binary expression such as name to value.
 */
package io.belteria.connekt.intellij.lang

import com.intellij.psi.util.PsiTreeUtil
import io.belteria.connekt.intellij.evaluateString
import io.belteria.connekt.intellij.isAnnotatedWith
import io.belteria.connekt.intellij.resolveFunctionCalls
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.resolution.KaFunctionCall
import org.jetbrains.kotlin.analysis.api.signatures.KaVariableSignature
import org.jetbrains.kotlin.analysis.api.symbols.KaValueParameterSymbol
import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtExpression

object ContentTypeAnalyzer {

    fun findContentType(elementInClosure: KtElement): String? {
        // The search is strict, so if the element is itself a block, the block around it is used
        // instead.
        val ktBlockExpression = PsiTreeUtil.getParentOfType(
            elementInClosure,
            KtBlockExpression::class.java,
            true
        )
        // Only direct children are scanned, so calls nested in other expressions are ignored, and
        // the first Content-Type header in the block hides any later one.
        return ktBlockExpression
            ?.children
            ?.filterIsInstance<KtCallExpression>()
            ?.firstNotNullOfOrNull { callExpression: KtCallExpression ->
                findContentTypeIfHeaderDeclaration(callExpression)
            }
    }

    private fun findContentTypeIfHeaderDeclaration(callExpression: KtCallExpression): String? {
        return analyze(callExpression) {
            // A call can resolve to several candidates, and the first one that gives a value wins.
            resolveFunctionCalls(callExpression).firstNotNullOfOrNull { call ->
                tryParseNameValueArguments(call) ?: tryParsePairArguments(call)
            }
        }
    }

    private fun tryParsePairArguments(call: KaFunctionCall<*>): String? {
        // The header argument must be a binary expression, as an infix to call is. Its left side
        // is compared as the name and its right side is returned as the value.
        val (headerExpr) = findArgumentAnnotatedWith(call, "io.belteria.connekt.Header") ?: return null
        if (headerExpr is KtBinaryExpression) {
            val leftStr = headerExpr.left?.evaluateString()
            if (isContentTypeName(leftStr)) {
                val rightStrOrNull: String? = headerExpr.right?.evaluateString()
                rightStrOrNull?.let { return it }
            }
        }
        return null
    }

    private fun tryParseNameValueArguments(call: KaFunctionCall<*>): String? {
        // Both annotated arguments must be present, or the call is skipped. A value that doesn't
        // evaluate to a string yields null.
        val (headerValueExpression) = findArgumentAnnotatedWith(call, "io.belteria.connekt.HeaderValue") ?: return null
        val (headerNameExpression) = findArgumentAnnotatedWith(call, "io.belteria.connekt.HeaderName") ?: return null
        val headerName = headerNameExpression.evaluateString()
        if (isContentTypeName(headerName)) {
            val headerValueOrNull = headerValueExpression.evaluateString()
            if (headerValueOrNull != null) {
                return headerValueOrNull
            }
        }
        return null
    }

    private fun findArgumentAnnotatedWith(
        call: KaFunctionCall<*>,
        annotation: String,
    ): Pair<KtExpression, KaVariableSignature<KaValueParameterSymbol>>? =
        call.argumentMapping.entries
            .firstOrNull { (_, variableSignature) ->
                variableSignature.isAnnotatedWith(annotation)
            }?.toPair()

    /**
     * The nullable equals returns false for a null name, so unevaluable names never match, while
     * "content-type" does.
     */
    private fun isContentTypeName(name: String?): Boolean = name.equals("Content-Type", ignoreCase = true)
}
