// Stand-in for the Analysis API's KaSession and analyze(): calls and types of a Connekt script, resolved by the stand-in resolver.
package org.jetbrains.kotlin.analysis.api

import org.jetbrains.kotlin.analysis.api.components.isSubtypeOf as isSubtypeOfClass
import org.jetbrains.kotlin.analysis.api.resolution.KaCallInfo
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtExpression
import standin.kotlin.Resolver

class KaSession @PublishedApi internal constructor(private val resolver: Resolver) {
    fun KtElement.resolveToCall(): KaCallInfo? = resolver.callInfo(this)

    @JvmName("resolveToCallOf")
    fun resolveToCall(element: KtElement): KaCallInfo? = resolver.callInfo(element)

    val KtExpression.expressionType: KaType? get() = resolver.type(this)?.let(::KaType)

    @JvmName("expressionTypeOf")
    fun getExpressionType(expression: KtExpression): KaType? = expression.expressionType

    fun KaType.isSubtypeOf(classId: ClassId): Boolean = isSubtypeOfClass(classId)
}

/**
 * Runs on any thread without the read access the Analysis API requires, and builds a new Resolver
 * for each call.
 */
inline fun <R> analyze(useSiteElement: KtElement, action: KaSession.() -> R): R =
    KaSession(Resolver(useSiteElement)).action()
