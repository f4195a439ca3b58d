// Stand-in for the Analysis API's type relation checks: subtyping of a reflected type against a class id.
package org.jetbrains.kotlin.analysis.api.components

import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.name.ClassId
import standin.kotlin.Resolver

fun KaType.isSubtypeOf(classId: ClassId): Boolean {
    val seen = HashSet<Class<*>>()
    fun visit(c: Class<*>?): Boolean = c != null && seen.add(c) &&
        (Resolver.classIdOf(c) == classId || visit(c.superclass) || c.interfaces.any(::visit))
    return visit(rawClass)
}
