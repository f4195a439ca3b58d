/*
 * Identifies a declaration by order number or by name; asString gives the bare number or name.
 */
package io.belteria.connekt.intellij.run

sealed interface DeclarationCoordinates {
    fun asString() : String
    data class OrderNumber(val number: Int) : DeclarationCoordinates {
        override fun asString(): String =
            number.toString()
    }

    data class Name(val name: String) : DeclarationCoordinates {
        override fun asString(): String =
            name
    }
}
