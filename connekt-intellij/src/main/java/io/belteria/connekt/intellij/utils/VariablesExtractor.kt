package io.belteria.connekt.intellij.utils

class VariablesExtractor(
    val variablePattern: Regex = "\\{\\{([^}]+)\\}\\}".toRegex()
) {
    // Replaces each {{name}} with $name and collects the found names
    fun extractVariables(
        text: String,
        variableNames: MutableSet<String>
    ): String {

        // "{{host}}/api" becomes "$host/api" and adds "host"; "{{}}" stays unchanged.
        return text.replace(variablePattern) { matchResult ->
            val variableName = matchResult.groupValues[1]
            variableNames.add(variableName)
            "\$$variableName"
        }
    }
}
