/*
 * Declares the extension point through which providers suggest host names for a Connekt script.
 * Providers are called under a read lock. Also holds a shared list of marker words.
 */
package io.belteria.connekt.intellij.template

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.concurrency.annotations.RequiresReadLock
import io.belteria.connekt.intellij.script.ConnektScript

val hostNameMarkerWords: List<String> = listOf("host", "url")

interface ConnektHostNameSuggester {

    @RequiresReadLock
    fun provideHostNames(connektScript: ConnektScript, scope: GlobalSearchScope): List<String>

    companion object {
        val EP: ExtensionPointName<ConnektHostNameSuggester> =
            ExtensionPointName("io.belteria.connekt.hostNameProvider")
    }
}
