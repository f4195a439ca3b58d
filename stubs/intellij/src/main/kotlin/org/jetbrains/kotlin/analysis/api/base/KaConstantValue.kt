// Stand-in for the Analysis API's KaConstantValue: constant annotation arguments.
package org.jetbrains.kotlin.analysis.api.base

sealed class KaConstantValue {
    abstract val value: Any?

    class StringValue(override val value: String) : KaConstantValue()
}
