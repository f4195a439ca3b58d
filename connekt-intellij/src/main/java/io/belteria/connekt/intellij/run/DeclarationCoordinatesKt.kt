/*
 * Gives a display label: a name as is, or a number prefixed with '#', for example #3.
 */
@file:JvmName("DeclarationCoordinatesKt")

package io.belteria.connekt.intellij.run

val DeclarationCoordinates.presentableName: String
    get() = when (this) {
        is DeclarationCoordinates.Name -> this.name
        is DeclarationCoordinates.OrderNumber -> "#${this.number}"
    }
