/*
 * Wraps a call expression in a Connekt script as a request or use-case declaration and reads its
 * name, display text, HTTP method and icon by resolving the call with the Kotlin Analysis API. The
 * top-level functions find declarations by walking the script's main block with a recursive call
 * visitor. A call is kept when it resolves to a function annotated RequestBuilderCall, or, off the
 * dispatch thread in a Connekt file, when its callee name is in a known list. Registrable
 * declarations, which sit outside other builder calls, functions and classes, are addressed by
 * DeclarationCoordinates. A coordinate is the declaration's name when it is not blank, otherwise
 * its 1-based position among registrable declarations. getCoordinates produces these coordinates
 * and getRequestDeclaration resolves them back.
 */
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
import org.jetbrains.kotlin.psi.KtLambdaExpression
import org.jetbrains.kotlin.psi.KtProperty
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.util.application
import com.intellij.util.containers.addIfNotNull
import io.belteria.connekt.intellij.reference.findRequestPathAnnotation
import io.belteria.connekt.intellij.run.ConnektScriptRunUtils
import io.belteria.connekt.intellij.run.DeclarationCoordinates
import org.jetbrains.kotlin.analysis.api.permissions.allowAnalysisOnEdt
import org.jetbrains.kotlin.idea.completion.reference
import org.jetbrains.kotlin.psi.KtAnnotated
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtScript
import org.jetbrains.kotlin.psi.callExpressionRecursiveVisitor
import org.jetbrains.kotlin.psi.psiUtil.getChildOfType
import org.jetbrains.kotlin.psi.psiUtil.referenceExpression

/**
 * Represents a single request or use case declaration
 */
class ConnektRequestDeclaration(callExpression: KtCallExpression) {

    /**
     * The smart pointer tracks the call across reparses, so the wrapper can outlive edits; once
     * the pointer loses it, element is null and every member below falls back to null, false or
     * empty.
     */
    private val callExpressionReference = callExpression.createSmartPointer()

    val element: KtCallExpression?
        get() {
            callExpressionReference.element?.takeIf { it.isValid }?.let { return it }
            return null
        }

    /**
     * For a useCase call, the text is the RequestName argument, evaluated or shown as written, or
     * "<unnamed>" if that argument is absent. For any other call it is the RequestPath string
     * argument, or null if there is none.
     */
    fun presentableText(): String? {
        val callExpression = this.element ?: return null
        val methodName = analyze(callExpression) {
            getExpressionCall()?.symbol?.getFunctionName()
        }
        return if (methodName == "useCase") {
            val nameArg = callExpression.findNameArgExpression()
            nameArg?.evaluateStringOrGetExpressionText() ?: "<unnamed>"
        } else {
            callExpression.findPathArgExpression()?.evaluateStringOrGetExpressionText()
        }
    }

    /**
     * A RequestName argument that evaluates to a string wins. Otherwise the delegated property
     * name is used, so a call with no name argument written as `val login by ...` is named login.
     */
    val name get() = element?.let {
        it.findNameArgExpression()?.evaluateString()
            ?: delegatedPropertyName()
    }

    private fun delegatedPropertyName(): String? {
        // Strict lookup skips the call itself and takes the nearest enclosing property, which need
        // not be the direct parent; it stops at a lambda, so a request nested in one does not take
        // the name of a property outside it, and only a delegated property names the request.
        return element?.let { PsiTreeUtil.getParentOfType(it, KtProperty::class.java, true, KtLambdaExpression::class.java)?.takeIf { p -> p.hasDelegate() }?.name }
    }

    private fun KaFunctionSymbol.getFunctionName(): String? {
        return (this as? KaNamedFunctionSymbol)?.name?.asString()
    }

    /**
     * Yields null when resolution fails or the call is not a function call, so isUseCase is false
     * and presentableText takes the path branch.
     */
    private fun KaSession.getExpressionCall(): KaFunctionCall<*>? {
        val callInfo = element?.resolveToCall()
        return callInfo?.successfulFunctionCallOrNull()
    }

    /**
     * The visitor recurses through the whole call, so requests in deeper lambdas and nested use
     * cases with their own requests all appear in this one flat list.
     */
    val children: List<ConnektRequestDeclaration>
        get() {
            if (!isUseCase) {
                return emptyList()
            }
            return element?.visitRequestDeclarations().orEmpty()
        }

    /**
     * @return true if the function is `useCase` or not
     */
    val isUseCase: Boolean get() = element?.let {  analyze(it) {  getExpressionCall()?.symbol?.getFunctionName() == "useCase" } } ?: false

    /**
     * A vanished element or failed resolution gives null, which the icon maps to the generic HTTP
     * icon.
     */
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
            if (isUseCase) {
                return ConnektIcons.USE_CASE
            }
            // Matching is exact and upper-case; null or any other method string falls to
            // METHOD_HTTP.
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

    /**
     * Only top-level declarations qualify. A request inside a useCase lambda appears in children
     * but is not registrable, because the enclosing useCase call is a request builder call.
     */
    val isRegistrable: Boolean
        get() {
            val callExpression = this.element ?: return false
            return callExpression.parents(withSelf = false).none { it is KtCallExpression && it.isRequestBuilderCall() || it is KtFunction || it is KtClassOrObject }
        }


}


/**
 * Runs under allowAnalysisOnEdt, so it may be called on the dispatch thread. The first argument
 * whose parameter carries the RequestName annotation is returned; argumentMapping holds only
 * arguments actually passed, so a defaulted name parameter gives null.
 */
fun KtCallExpression.findNameArgExpression(): KtExpression? {
    return allowAnalysisOnEdt {
        analyze(this) {
            val resolvedCall = resolveToCall(this@findNameArgExpression)
                    ?.successfulFunctionCallOrNull()

            val nameArgEntry = resolvedCall?.argumentMapping
                    ?.entries
                    ?.firstOrNull { (_, param) ->
                        param.symbol.annotations.any {
                            it.classId?.asFqNameString() == "io.belteria.connekt.RequestName"
                        }
                    }
            nameArgEntry?.key
        }
    }
}

/**
 * Both conditions must hold: the parameter carries the request path annotation and its type is
 * String.
 */
fun KtCallExpression.findPathArgExpression(): KtExpression? =
    analyze(this) {
        resolveToCall(this@findPathArgExpression)
            ?.successfulFunctionCallOrNull()
            ?.argumentMapping
            ?.entries
            ?.firstOrNull { (_, param) ->
                param.symbol.findRequestPathAnnotation() != null
                        && param.symbol.returnType.isStringType
            }
            ?.key
    }

/**
 * When evaluateString returns null, for example for a template referencing a variable, the
 * argument is shown as written in source.
 */
fun KtExpression.evaluateStringOrGetExpressionText(): String {
    return evaluateString() ?: text
}


/**
 * Accepts the call itself or the leaf token of its callee name; the leaf's parent must be a name
 * reference whose parent is the call. Any other element gives null.
 */
fun PsiElement.parseConnektRequestDeclaration(): ConnektRequestDeclaration? {
    return when (this) {
        is KtCallExpression -> this
        is LeafPsiElement -> this.parent.let { it as? KtNameReferenceExpression }?.parent as? KtCallExpression
        else -> null
    }?.toConnektRequestDeclaration()
}

/**
 * A callee that resolves to a Kotlin source function is judged only by its annotation. An
 * unresolved call on the dispatch thread, or in a file without the Connekt extension, is never a
 * request builder call; otherwise the callee text is matched against the known function names.
 */
fun KtCallExpression.isRequestBuilderCall(): Boolean {
    val referencedFunction = referenceExpression()
        ?.let { reference(it) }
        ?.resolve() as? KtNamedFunction

    if (referencedFunction != null) {
        return referencedFunction.isAnnotatedWithRequestBuilder()
    }

    if (application.isDispatchThread()) {
        return false
    }

    if (!containingFile.hasConnektFileExtension()) {
        return false
    }

    val functionName = calleeExpression?.text
        ?: return false


    return functionName in ConnektScriptRunUtils.requestBuilderFunctionNames
}

/**
 * Compares each annotation's type as written in source with the fully qualified RequestBuilderCall
 * name.
 */
private fun KtAnnotated.isAnnotatedWithRequestBuilder(): Boolean {
    return annotationEntries
        .asSequence()
        .mapNotNull { it.typeReference }
        .map { it.getTypeText() }
        .contains("io.belteria.connekt.RequestBuilderCall")
}

fun KtCallExpression.toConnektRequestDeclaration(): ConnektRequestDeclaration? {
    if (!isRequestBuilderCall()) return null
    return ConnektRequestDeclaration(this)
}

/**
 * Throws if the script has no main block; declarations are searched inside that block only.
 */
fun KtScript.findRequestDeclarations(): List<ConnektRequestDeclaration> {
    val mainBlock = this.getChildOfType<KtBlockExpression>()
        ?: error("KtScript main block not found")
    return mainBlock.visitRequestDeclarations()
}


/**
 * acceptChildren skips the receiver itself, so a use case is not listed among its own children.
 */
fun KtElement.visitRequestDeclarations(): List<ConnektRequestDeclaration> {
    val requestBuilderCalls = mutableListOf<ConnektRequestDeclaration>()

    this.acceptChildren(
        callExpressionRecursiveVisitor {
            requestBuilderCalls.addIfNotNull(it.toConnektRequestDeclaration())
        }
    )

    return requestBuilderCalls
}

/**
 * A non-blank name gives Name coordinates; otherwise the position is used, so the third
 * registrable declaration gives OrderNumber(3). This throws when the declaration is not
 * registrable.
 */
fun ConnektRequestDeclaration.getCoordinates(connektScript: ConnektScript): DeclarationCoordinates {
    val name = this.name

    if (!name.isNullOrBlank()) {
        return DeclarationCoordinates.Name(name)
    }

    val number = connektScript.getRequestDeclarationNumber(this)
    return DeclarationCoordinates.OrderNumber(number)
}

/**
 * Throws when the file has no script. Each call rebuilds the list, so it reflects the current PSI.
 */
private fun ConnektScript.findAllRegistrableRequestDeclarations(): List<ConnektRequestDeclaration> {
    val script = this.ktFile.script
        ?: error("KtScript not found")
    return script.findRequestDeclarations()
        .filter { it.isRegistrable }
}

/**
 * For duplicate names, the first registrable declaration wins. Numbers are 1-based, so 0 or a
 * number past the end gives null.
 */
fun ConnektScript.getRequestDeclaration(declarationCoordinates: DeclarationCoordinates): ConnektRequestDeclaration? {
    val declarations = findAllRegistrableRequestDeclarations()

    return when (declarationCoordinates) {
        is DeclarationCoordinates.Name -> declarations
            .find { it.name == declarationCoordinates.name }

        is DeclarationCoordinates.OrderNumber -> declarations
            .getOrNull(declarationCoordinates.number - 1)
    }
}

/**
 * Wrappers are rebuilt on each lookup, so the match uses isEquivalentTo on the PSI element rather
 * than wrapper identity. It throws if the element is gone or not registrable, and returns index +
 * 1 to stay 1-based.
 */
fun ConnektScript.getRequestDeclarationNumber(declaration: ConnektRequestDeclaration): Int {
    val element = requireNotNull(declaration.element) { "Declaration element must not be null" }
    val index = findAllRegistrableRequestDeclarations()
        .indexOfFirst { d -> element.isEquivalentTo(d.element) }
    require(index != -1) { "RequestDeclaration not found" }

    return index + 1
}
