// Stand-in for the Analysis API's KaType: wraps the reflected Java type of a Connekt runtime declaration.
package org.jetbrains.kotlin.analysis.api.types

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

class KaType(val javaType: Type?) {
    val rawClass: Class<*>? get() = rawClassOf(javaType)

    val isStringType: Boolean get() = rawClass == String::class.java

    override fun toString() = javaType?.typeName ?: "<unknown>"

    companion object {
        fun rawClassOf(type: Type?): Class<*>? = when (type) {
            is Class<*> -> type
            is ParameterizedType -> rawClassOf(type.rawType)
            is WildcardType -> rawClassOf(type.lowerBounds.firstOrNull() ?: type.upperBounds.firstOrNull())
            else -> null
        }
    }
}
