/*
 * Supplies a live-template macro that fills a template variable with a host name. The default
 * value and the completion list both come from calcHostNames. That method finds the Connekt script
 * at the template's start offset and merges suggestions from every registered
 * ConnektHostNameSuggester.
 */
package io.belteria.connekt.intellij.template

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.template.Expression
import com.intellij.codeInsight.template.ExpressionContext
import com.intellij.codeInsight.template.Macro
import com.intellij.codeInsight.template.Result
import com.intellij.codeInsight.template.TextResult
import com.intellij.psi.search.GlobalSearchScope
import io.belteria.connekt.intellij.script.toConnektScript

class ConnektHostNameMacro : Macro() {
    override fun getName(): String {
        return "connektHostName"
    }

    override fun calculateResult(params: Array<Expression>, context: ExpressionContext): Result {
        val hostNames: List<String> = calcHostNames(context)
        // The first suggestion wins. With no script or no suggestions, the fallback is a fixed
        // localhost URL.
        val host: String = hostNames.firstOrNull() ?: "https://localhost"
        return TextResult(host)
    }

    override fun calculateLookupItems(
        params: Array<Expression>,
        context: ExpressionContext
    ): Array<LookupElement>? {
        val hostNames: List<String> = calcHostNames(context)
        // Null means no lookup list is offered.
        if (hostNames.isEmpty()) return null
        return hostNames.map { LookupElementBuilder.create(it) }.toTypedArray()
    }

    private fun calcHostNames(context: ExpressionContext): List<String> {
        val psiElementAtStartOffset = context.psiElementAtStartOffset ?: return emptyList()
        val containingFile = psiElementAtStartOffset.containingFile ?: return emptyList()
        val connektScript = containingFile.toConnektScript() ?: return emptyList()

        // Order follows each extension, then its own list. distinct keeps the first occurrence of
        // each host.
        return ConnektHostNameSuggester.EP.extensions
            .flatMap {
                val scope = GlobalSearchScope.allScope(context.project)
                it.provideHostNames(connektScript, scope)
            }
            .distinct()
    }
}
