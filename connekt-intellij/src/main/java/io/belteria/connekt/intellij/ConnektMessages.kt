/*
 * A localized message bundle backed by the messages.ConnektMessages resource; message looks up a
 * key and formats it with the given parameters.
 */
package io.belteria.connekt.intellij

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

object ConnektMessages : DynamicBundle("messages.ConnektMessages") {

    @Nls
    fun message(
        @PropertyKey(resourceBundle = "messages.ConnektMessages") key: String,
        vararg params: Any
    ): String = getMessage(key, *params)

}
