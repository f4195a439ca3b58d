/*
 * Supplies a JSON language injection with empty prefix and suffix, built anew on each read.
 */
package io.belteria.connekt.intellij.lang

import com.intellij.json.JsonLanguage
import com.intellij.lang.injection.general.SimpleInjection

internal object Injections {
    val jsonInjection: SimpleInjection
        get() = SimpleInjection(JsonLanguage.INSTANCE, "", "", null)
}
