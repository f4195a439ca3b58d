// Stand-in for the Analysis API's KaConstantValue: constant annotation arguments.
package org.jetbrains.kotlin.analysis.api.base

sealed class KaConstantValue {
    class StringValue(val value: String) : KaConstantValue()
}
