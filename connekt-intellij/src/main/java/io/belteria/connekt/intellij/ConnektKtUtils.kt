/*
 * Helpers over the Kotlin Analysis API and UAST that resolve an element to its function calls,
 * find parameter annotations by fully qualified name and evaluate an expression to a constant
 * string.
 */
package io.belteria.connekt.intellij

import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.annotations.KaAnnotation
import org.jetbrains.kotlin.analysis.api.resolution.KaFunctionCall
import org.jetbrains.kotlin.analysis.api.signatures.KaVariableSignature
import org.jetbrains.kotlin.analysis.api.symbols.KaValueParameterSymbol
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.toUElementOfType

/**
 * Keeps only the function calls among the resolved calls and returns an empty list when resolution
 * yields null, so callers never handle null.
 */
fun KaSession.resolveFunctionCalls(ktElement: KtElement): List<KaFunctionCall<*>> = resolveToCall(ktElement)
    ?.calls
    ?.mapNotNull { it as? KaFunctionCall<*> }
    ?: emptyList()


fun KaVariableSignature<out KaValueParameterSymbol>.isAnnotatedWith(annotationName: String) =
    findAnnotation(annotationName) != null

/**
 * Matches the annotation's class id as a dotted fully qualified string; annotations without a
 * class id never match, and the first match wins.
 */
fun KaVariableSignature<out KaValueParameterSymbol>.findAnnotation(annotationName: String): KaAnnotation? =
    symbol.annotations
        .firstOrNull { annotation ->
            annotation.classId?.asFqNameString() == annotationName
        }

/**
 * Converts the PSI expression to a UAST expression first, so the result is null when that
 * conversion fails or the expression has no string value.
 */
fun KtExpression.evaluateString(): String? = toUElementOfType<UExpression>()?.evaluateString()
