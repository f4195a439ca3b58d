package io.belteria.connekt.intellij.utils

/**
 * Keys, order and duplicate keys are kept; only values are mapped.
 */
fun List<Pair<String, String>>.mapValues(map: (String) -> String): List<Pair<String, String>> =
    this.map { (key, value) -> key to map(value) }
