/*
 * Models how a script run is chosen: the whole file, or one declaration whose coordinates are
 * parsed from a string.
 */
package io.belteria.connekt.intellij.run

sealed class ScriptRunStrategy {

    object WholeFile : ScriptRunStrategy()

    data class SingleDeclaration(val coordinates: DeclarationCoordinates) : ScriptRunStrategy() {
        companion object {
            fun fromString(coordinates: String): SingleDeclaration {
                // A string that parses as an Int becomes an OrderNumber, e.g. "3" gives
                // OrderNumber(3). Anything else, e.g. "3a", is kept as a Name.
                return coordinates.toIntOrNull()
                    ?.let { SingleDeclaration(DeclarationCoordinates.OrderNumber(it)) }
                    ?: SingleDeclaration(DeclarationCoordinates.Name(coordinates))
            }
        }
    }
}
