package io.belteria.connekt.intellij.run.console

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.openapi.project.Project

/**
 * Provides filters for the HTTP console to handle file links, hyperlinks,
 * and other console interactions.
 *
 * This provider registers filters that can detect when response files are saved
 * and create clickable hyperlinks in the console output.
 */
class HttpConsoleFilterProvider : ConsoleFilterProvider {

    /**
     * A new filter on every call, so the previous-line state is never shared between calls.
     */
    override fun getDefaultFilters(project: Project): Array<Filter> {
        return arrayOf(
            HttpConsoleFileLinkFilter(project),
        )
    }
}
