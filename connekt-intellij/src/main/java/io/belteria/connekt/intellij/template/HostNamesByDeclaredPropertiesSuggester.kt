/*
 * Suggests host names from the script's declared properties whose names contain any marker word,
 * ignoring case, with nulls and duplicates dropped.
 */
package io.belteria.connekt.intellij.template

import com.intellij.psi.search.GlobalSearchScope
import io.belteria.connekt.intellij.script.ConnektScript
import io.belteria.connekt.intellij.script.declaredProperties

class HostNamesByDeclaredPropertiesSuggester : ConnektHostNameSuggester {
    override fun provideHostNames(connektScript: ConnektScript, scope: GlobalSearchScope): List<String> {
        return connektScript.declaredProperties
            .mapNotNull { it.name }
            .filter {
                hostNameMarkerWords.any { markerWord ->
                    it.contains(markerWord, ignoreCase = true)
                }
            }
            .distinct()
            .map { "$$it" }
    }
}
