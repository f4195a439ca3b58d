/*
 * Declares the single Connekt language instance, identified by the ID "Connekt".
 */
package io.belteria.connekt.intellij.scratch

import com.intellij.lang.Language

internal object ConnektLanguage: Language("Connekt")
