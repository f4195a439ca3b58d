/*
 * Keeps each key and the list order, including duplicate keys.
 */
package io.belteria.connekt.intellij.utils

fun <V, R> List<Pair<String, V>>.mapValues(map: (V) -> R): List<Pair<String, R>> =
    this.map { (key, value) -> key to map(value) }
