/*
 * Looks up annotations on analysis symbols by comparing fully qualified class names.
 * parseRequestMethod reads the `method` argument of the Request annotation and returns it only
 * when it is a constant string.
 */
@file:JvmName("ConnektRequestPathParserKt")

package io.belteria.connekt.intellij.reference

import org.jetbrains.kotlin.analysis.api.annotations.KaAnnotated
import org.jetbrains.kotlin.analysis.api.annotations.KaAnnotation
import org.jetbrains.kotlin.analysis.api.annotations.KaAnnotationValue
import org.jetbrains.kotlin.analysis.api.base.KaConstantValue
import org.jetbrains.kotlin.analysis.api.symbols.KaFunctionSymbol

fun KaAnnotated.findRequestBuilderCallAnnotation(): KaAnnotation? {
    // Only the first annotation with a matching name is returned; annotations whose classId is
    // null never match.
    return this.annotations.firstOrNull {
        it.classId?.asFqNameString() == "io.belteria.connekt.RequestBuilderCall"
    }
}

fun KaAnnotated.findRequestPathAnnotation(): KaAnnotation? {
    return this.annotations.firstOrNull {
        it.classId?.asFqNameString() == "io.belteria.connekt.RequestPath"
    }
}

fun parseRequestMethod(functionSymbol: KaFunctionSymbol): String? {
    val requestAnnotation = functionSymbol.annotations.firstOrNull {
        it.classId?.asFqNameString() == "io.belteria.connekt.Request"
    }
    val methodArg = requestAnnotation?.arguments?.firstOrNull { it.name.asString() == "method" }
    // A missing annotation, a missing argument, or a non-constant or non-string value each ends
    // the chain with null.
    val methodRawValue = methodArg?.expression as? KaAnnotationValue.ConstantValue
    val methodStringValue = methodRawValue?.value as? KaConstantValue.StringValue
    return methodStringValue?.value
}
