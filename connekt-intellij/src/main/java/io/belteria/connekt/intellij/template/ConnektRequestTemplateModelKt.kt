@file:JvmName("ConnektRequestTemplateModelKt")

package io.belteria.connekt.intellij.template

import com.intellij.codeInsight.template.Template
import com.intellij.openapi.project.Project

private const val TRIPLE_QUOTE = "\"\"\""

fun ConnektRequestTemplateModel.buildTemplate(project: Project): Template {
    return ConnektRequestTemplateFactory(project, this).createTemplate()
}

fun List<ConnektRequestTemplateModel>.buildTemplate(project: Project): Template {
    return ConnektRequestTemplateFactory(project, this).createTemplate()
}

// Moves the query string of the path into queryParams
fun ConnektRequestTemplateModel.foldQueryParams(): ConnektRequestTemplateModel {
    val parts = path.split("?", limit = 2)
    // Without a '?' there is nothing to fold, so the model is returned unchanged.
    if (parts.size != 2) return this

    val urlFixed = parts[0]
    // Example: "/users?id=5&flag" gives path "/users" and appends ("id", "\"5\"") and ("flag", null)
    // after any existing params: values become string literals, as the other converters give them.
    // An empty segment, as after a trailing "&", is dropped.
    val query = parts[1].split("&").map { it.split("=", limit = 2) }.filter { it != listOf("") }.map { it[0].trim() to it.getOrNull(1)?.trim()?.quoted }
    return copy(path = urlFixed, queryParams = queryParams + query)
}

// Prefixes every appended char sequence with the given indent
private fun indent(appendable: Appendable, indent: String = "    ", appendableAction: (Appendable) -> Unit) {
    // Only append(CharSequence) adds the indent; append(Char) passes straight through, so the
    // newline from appendLine() is not indented.
    val indentAppendable = object : Appendable by appendable {
        override fun append(csq: CharSequence): Appendable {
            return appendable.append("$indent$csq")
        }
    }
    appendableAction(indentAppendable)
}

internal fun Appendable.indent(appendableAction: Appendable.() -> Unit) = indent(this, appendableAction = appendableAction)

internal fun Appendable.appendHeader(key: String, value: String) {
    append("""header("$key", "$value")""").appendLine()
}

private fun Appendable.appendBlock(start: String, blockContent: Appendable.() -> Unit, end: String) {
    appendLine(start)
    indent(this, appendableAction = blockContent)
    appendLine(end)
}

internal fun Appendable.curlyBlock(caller: String, blockContent: Appendable.() -> Unit) {
    appendBlock("$caller {", blockContent, "}")
}

internal fun Appendable.parenthesesBlock(caller: String, blockContent: Appendable.() -> Unit) {
    appendBlock("$caller(", blockContent, ")")
}

internal fun Appendable.tripleQuoteText(text: String) {
    appendLine(TRIPLE_QUOTE)
    // Each line is appended on its own so that an indenting Appendable prefixes every line.
    text.lines().forEach { line -> appendLine(line) }
    // trimIndent() in the generated code strips the indent added by enclosing blocks.
    appendLine("$TRIPLE_QUOTE.trimIndent()")
}

internal val String.quoted: String
    get() = "\"$this\""
