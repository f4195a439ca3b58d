// Stand-in for the Analysis API's annotations: annotation class ids and argument values.
package org.jetbrains.kotlin.analysis.api.annotations

import org.jetbrains.kotlin.analysis.api.base.KaConstantValue
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.Name

interface KaAnnotated {
    val annotations: List<KaAnnotation>
}

class KaAnnotation(val classId: ClassId?, val arguments: List<KaNamedAnnotationValue>)

class KaNamedAnnotationValue(val name: Name, val expression: KaAnnotationValue)

sealed interface KaAnnotationValue {
    class ConstantValue(val value: KaConstantValue) : KaAnnotationValue
}
