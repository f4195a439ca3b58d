package io.belteria.connekt.intellij.script

import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.util.application
import com.intellij.util.containers.addIfNotNull
import io.belteria.connekt.intellij.evaluateString
import io.belteria.connekt.intellij.reference.findRequestPathAnnotation
import io.belteria.connekt.intellij.run.ConnektScriptRunUtils
import io.belteria.connekt.intellij.run.DeclarationCoordinates
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.permissions.allowAnalysisOnEdt
import org.jetbrains.kotlin.analysis.api.resolution.successfulFunctionCallOrNull
import org.jetbrains.kotlin.idea.completion.reference
import org.jetbrains.kotlin.psi.KtAnnotated
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtScript
import org.jetbrains.kotlin.psi.callExpressionRecursiveVisitor
import org.jetbrains.kotlin.psi.psiUtil.getChildOfType
import org.jetbrains.kotlin.psi.psiUtil.referenceExpression

fun KtCallExpression.findNameArgExpression(): KtExpression? {
    // Lets resolution run on the dispatch thread. Returns null when the call does not resolve
    // successfully.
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

fun KtExpression.evaluateStringOrGetExpressionText(): String {
    // Falls back to the raw source text when the expression cannot be evaluated to a string.
    return evaluateString() ?: text
}


fun PsiElement.parseConnektRequestDeclaration(): ConnektRequestDeclaration? {
    return when (this) {
        is KtCallExpression -> this
        is LeafPsiElement -> this.parent.let { it as? KtNameReferenceExpression }?.parent as? KtCallExpression
        else -> null
    }?.toConnektRequestDeclaration()
}

fun KtCallExpression.isRequestBuilderCall(): Boolean {
    val referencedFunction = referenceExpression()
        ?.let { reference(it) }
        ?.resolve() as? KtNamedFunction

    if (referencedFunction != null) {
        return referencedFunction.isAnnotatedWithRequestBuilder()
    }

    // On the dispatch thread an unresolved call is never matched by name, so this returns false
    // there.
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

private fun KtAnnotated.isAnnotatedWithRequestBuilder(): Boolean {
    // Compares the annotation's written type text, so it only matches when written as this exact
    // fully qualified name.
    return annotationEntries
        .asSequence()
        .mapNotNull { it.typeReference }
        .map { it.typeText }
        .contains("io.belteria.connekt.RequestBuilderCall")
}

fun KtCallExpression.toConnektRequestDeclaration(): ConnektRequestDeclaration? {
    if (!isRequestBuilderCall()) return null
    return ConnektRequestDeclaration(this)
}

fun KtScript.findRequestDeclarations(): List<ConnektRequestDeclaration> {
    val mainBlock = this.getChildOfType<KtBlockExpression>()
        ?: error("KtScript main block not found")
    return mainBlock.visitRequestDeclarations()
}


fun KtElement.visitRequestDeclarations(): List<ConnektRequestDeclaration> {
    val requestBuilderCalls = mutableListOf<ConnektRequestDeclaration>()

    // Visits call expressions nested at any depth below this element. The traversal order of this
    // list defines the order numbers.
    this.acceptChildren(
        callExpressionRecursiveVisitor {
            requestBuilderCalls.addIfNotNull(it.toConnektRequestDeclaration())
        }
    )

    return requestBuilderCalls
}

fun ConnektRequestDeclaration.getCoordinates(connektScript: ConnektScript): DeclarationCoordinates {
    val name = this.name

    // A null or blank name falls back to the position among registrable declarations, so that
    // number changes when earlier requests are added or removed.
    if (!name.isNullOrBlank()) {
        return DeclarationCoordinates.Name(name)
    }

    val number = connektScript.getRequestDeclarationNumber(this)
    return DeclarationCoordinates.OrderNumber(number)
}

private fun ConnektScript.findAllRegistrableRequestDeclarations(): List<ConnektRequestDeclaration> {
    val script = this.ktFile.script
        ?: error("KtScript not found")
    return script.findRequestDeclarations()
        .filter { it.isRegistrable }
}

fun ConnektScript.getRequestDeclaration(declarationCoordinates: DeclarationCoordinates): ConnektRequestDeclaration? {
    val declarations = findAllRegistrableRequestDeclarations()

    return when (declarationCoordinates) {
        is DeclarationCoordinates.Name -> declarations
            .find { it.name == declarationCoordinates.name }

        is DeclarationCoordinates.OrderNumber -> declarations
            .getOrNull(declarationCoordinates.number - 1)
    }
}

fun ConnektScript.getRequestDeclarationNumber(declaration: ConnektRequestDeclaration): Int {
    val element = requireNotNull(declaration.element) { "Declaration element must not be null" }
    // Matches by PSI equivalence, not identity, because the declaration's element may be a
    // different instance from the freshly collected one.
    val index = findAllRegistrableRequestDeclarations()
        .indexOfFirst { d -> element.isEquivalentTo(d.element) }
    require(index != -1) { "RequestDeclaration not found" }

    // Converts the 0-based index to the 1-based number that OrderNumber lookup expects.
    return index + 1
}
