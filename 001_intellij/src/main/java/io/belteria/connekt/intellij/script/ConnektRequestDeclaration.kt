package io.belteria.connekt.intellij.script

import com.intellij.psi.createSmartPointer
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parents
import io.belteria.connekt.intellij.ConnektIcons
import io.belteria.connekt.intellij.evaluateString
import io.belteria.connekt.intellij.reference.parseRequestMethod
import javax.swing.Icon
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.resolution.KaFunctionCall
import org.jetbrains.kotlin.analysis.api.resolution.successfulFunctionCallOrNull
import org.jetbrains.kotlin.analysis.api.resolution.symbol
import org.jetbrains.kotlin.analysis.api.symbols.KaFunctionSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaNamedFunctionSymbol
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtProperty

/**
 * Represents a single request or use case declaration
 */
class ConnektRequestDeclaration(callExpression: KtCallExpression) {

    /**
     * A smart pointer keeps this declaration usable after the file is edited and reparsed; the
     * target may still disappear, so every member goes through element.
     */
    private val callExpressionReference = callExpression.createSmartPointer()

    val element: KtCallExpression?
        get() {
            // Null when the pointer lost its target or the PSI is no longer valid; callers treat
            // null as "nothing to show".
            callExpressionReference.element?.takeIf { it.isValid }?.let { return it }
            return null
        }

    fun presentableText(): String? {
        val callExpression = this.element ?: return null
        val methodName = analyze(callExpression) {
            getExpressionCall()?.symbol?.getFunctionName()
        }
        // A use case without a name argument still gets a visible label, while a request falls
        // back to its path and may yield null.
        return if (methodName == "useCase") {
            val nameArg = findNameArgExpression(callExpression)
            nameArg?.evaluateStringOrGetExpressionText() ?: "<unnamed>"
        } else {
            findPathArgExpression(callExpression)?.evaluateStringOrGetExpressionText()
        }
    }

    /**
     * An explicit name argument wins over the name of the property the call is assigned to.
     */
    val name get() = element?.let {
        findNameArgExpression(it)?.evaluateString()
            ?: delegatedPropertyName()
    }

    private fun delegatedPropertyName(): String? {
        // Strict lookup skips the call itself and takes the nearest enclosing property, which need
        // not be the direct parent.
        return element?.let { PsiTreeUtil.getParentOfType(it, KtProperty::class.java, true)?.name }
    }

    private fun KaFunctionSymbol.getFunctionName(): String? {
        return (this as? KaNamedFunctionSymbol)?.name?.asString()
    }

    private fun KaSession.getExpressionCall(): KaFunctionCall<*>? {
        val callInfo = element?.resolveToCall()
        return callInfo?.successfulFunctionCallOrNull()
    }

    val children: List<ConnektRequestDeclaration>
        get() {
            // Only use cases have nested declarations; requests always report none.
            if (!isUseCase) {
                return emptyList()
            }
            return element?.visitRequestDeclarations().orEmpty()
        }

    /**
     * @return true if the function is `useCase` or not
     */
    val isUseCase: Boolean get() = element?.let {  analyze(it) {  getExpressionCall()?.symbol?.getFunctionName() == "useCase" } } ?: false

    private val httpMethod: String?
        get() {
            val callExpression = this.element ?: return null
            return analyze(callExpression) {
                callExpression.resolveToCall()?.successfulFunctionCallOrNull()
                    ?.let { parseRequestMethod(it.symbol) }
            }
        }

    val icon: Icon
        get() {
            // Checked before the HTTP method so a use case never gets a method icon.
            if (isUseCase) {
                return ConnektIcons.USE_CASE
            }
            // Unresolved calls and unknown methods fall back to the generic HTTP icon.
            return when (httpMethod) {
                "OPTIONS" -> ConnektIcons.METHOD_OPTIONS
                "GET" -> ConnektIcons.METHOD_GET
                "PUT" -> ConnektIcons.METHOD_PUT
                "HEAD" -> ConnektIcons.METHOD_HEAD
                "POST" -> ConnektIcons.METHOD_POST
                "PATCH" -> ConnektIcons.METHOD_PATCH
                "TRACE" -> ConnektIcons.METHOD_TRACE
                "DELETE" -> ConnektIcons.METHOD_DELETE
                else -> ConnektIcons.METHOD_HTTP
            }
        }

    val isRegistrable: Boolean
        get() {
            val callExpression = this.element ?: return false
            // A call counts only at top level: not inside a request builder call, a function, or a
            // class or object body.
            return callExpression.parents(withSelf = false).none { it is KtCallExpression && it.isRequestBuilderCall() || it is KtFunction || it is KtClassOrObject }
        }


}
