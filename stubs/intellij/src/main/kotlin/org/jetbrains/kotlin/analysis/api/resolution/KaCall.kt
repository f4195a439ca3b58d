// Stand-in for the Analysis API's call resolution results: a resolved function call with its argument mapping.
package org.jetbrains.kotlin.analysis.api.resolution

import org.jetbrains.kotlin.analysis.api.signatures.KaVariableSignature
import org.jetbrains.kotlin.analysis.api.symbols.KaFunctionSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaValueParameterSymbol
import org.jetbrains.kotlin.psi.KtExpression

class KaCallInfo(val calls: List<KaCall>)

interface KaCall

class KaPartiallyAppliedSymbol<out S : KaFunctionSymbol>(val symbol: S)

class KaFunctionCall<out S : KaFunctionSymbol>(
    val partiallyAppliedSymbol: KaPartiallyAppliedSymbol<S>,
    val argumentMapping: Map<KtExpression, KaVariableSignature<KaValueParameterSymbol>>,
) : KaCall

val <S : KaFunctionSymbol> KaFunctionCall<S>.symbol: S get() = partiallyAppliedSymbol.symbol

fun KaCallInfo.successfulFunctionCallOrNull(): KaFunctionCall<*>? = calls.singleOrNull() as? KaFunctionCall<*>

/**
 * Unlike the Analysis API, which also gives the call of an unresolved result, this is the same
 * check as successfulFunctionCallOrNull.
 */
fun KaCallInfo.singleFunctionCallOrNull(): KaFunctionCall<*>? = successfulFunctionCallOrNull()
