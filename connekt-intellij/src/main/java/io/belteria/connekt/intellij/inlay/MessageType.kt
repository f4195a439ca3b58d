package io.belteria.connekt.intellij.inlay

/**
 * Kind of a balloon message; it picks the label style.
 */
enum class MessageType {
    Warning, Success
}
