// Stand-in for the Analysis API's function and parameter symbols, built from reflection or from PSI by the stand-in resolver.
package org.jetbrains.kotlin.analysis.api.symbols

import org.jetbrains.kotlin.analysis.api.annotations.KaAnnotated
import org.jetbrains.kotlin.analysis.api.annotations.KaAnnotation
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.Name

abstract class KaFunctionSymbol : KaAnnotated {
    abstract val callableId: CallableId?
    abstract val returnType: KaType
    abstract val valueParameters: List<KaValueParameterSymbol>
}

class KaNamedFunctionSymbol(
    val name: Name,
    override val callableId: CallableId?,
    override val annotations: List<KaAnnotation>,
    override val returnType: KaType,
    override val valueParameters: List<KaValueParameterSymbol>,
) : KaFunctionSymbol()

class KaValueParameterSymbol(
    val name: Name,
    override val annotations: List<KaAnnotation>,
    val returnType: KaType,
    val isVararg: Boolean,
    val hasDefaultValue: Boolean,
) : KaAnnotated
