/*
 * A top-level shortcut that forwards to ConnektMessages.message, so Java callers can reach it
 * through the ConnektMessagesKt class.
 */
@file:JvmName("ConnektMessagesKt")

package io.belteria.connekt.intellij

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE: String = "messages.ConnektMessages"

@Nls
fun connektMessage(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    return ConnektMessages.message(key, *params)
}
