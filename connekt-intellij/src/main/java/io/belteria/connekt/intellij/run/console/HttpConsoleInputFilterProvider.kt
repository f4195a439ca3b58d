/*
 * Supplies the console input filter for a project, using the HttpRequestState stored on the
 * project under HttpRequestState.KEY.
 */
package io.belteria.connekt.intellij.run.console

import com.intellij.execution.filters.ConsoleInputFilterProvider
import com.intellij.execution.filters.InputFilter
import com.intellij.openapi.project.Project

class HttpConsoleInputFilterProvider : ConsoleInputFilterProvider {
    override fun getDefaultFilters(project: Project): Array<InputFilter> {
        // When no state is stored, a fresh instance is used but not put back on the project, so
        // nothing else reads what it records.
        val requestState = project.getUserData(HttpRequestState.KEY) ?: HttpRequestState()
        return arrayOf(JsonOutputInputFilter(requestState))
    }
}
