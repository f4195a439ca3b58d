/*
 * Builds the Kotlin text of an IntelliJ live template that inserts one request-DSL call per
 * request model. The constructor rewrites each model's path so that placeholders use the `{name}`
 * form with identifier-safe names. `createTemplate` then writes a blank line, `by env`
 * declarations for every distinct variable, and a request block for each model. While the text is
 * built, each template variable is collected into a list and added to the template afterwards.
 * Models are read in list order, so each model's position sets the index numbers of its generated
 * variable names.
 */
package io.belteria.connekt.intellij.template

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.ConstantNode
import com.intellij.codeInsight.template.impl.Variable
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.util.prefixIfNot

class ConnektRequestTemplateFactory(
    private val project: Project,
    models: List<ConnektRequestTemplateModel>
) {

    constructor(
        project: Project,
        model: ConnektRequestTemplateModel
    ) : this(project, listOf(model))

    companion object {
        // Matches `{name}` and captures everything up to the first closing brace.
        private val pathParamRegex = Regex("""\{(?<name>[^}]+)}""")
        // The `${'$'}` puts a literal dollar sign into the raw string, so this matches `${name}`.
        private val dollarParamRegex = Regex("""\${'$'}\{(?<name>[^}]+)}""")

        // IntelliJ's predefined end variable, which marks where the caret lands once all variables
        // are filled.
        private const val END = "\$END\$"
    }

    // Turns "${name}" placeholders into "{name}" and makes path parameter names identifier-safe
    private val normalizedModels = models.map { model ->
        fun ConnektRequestTemplateModel.withNormalizedPath() = copy(
            path = path.replace(dollarParamRegex) { res -> "{${res.groups["name"]!!.value}}"}
                .replace(pathParamRegex) { res ->
                    val name = res.groups["name"]!!.value
                    // For example, `${user-id}` first becomes `{user-id}` and then `{user_id}`.
                    val normalized = name.replace(Regex("[^a-zA-Z0-9_]"), "_")
                    "{$normalized}"
                }
        )

        model.withNormalizedPath()
    }

    /**
     * Variables are added in the order they appear in the text, so this order is also the order in
     * which they are filled in.
     */
    fun createTemplate(): Template {
        val variables = mutableListOf<Variable>()

        val sb = buildString {
            appendLine()
            appendVariables()
            normalizedModels.forEach { appendRequestCall(it, variables) }
        }

        // The empty key and group give an ad hoc template that is not stored in any template
        // group.
        val template = TemplateManager.getInstance(project).createTemplate("", "", sb)

        variables.forEach { template.addVariable(it) }

        return template
    }

    private fun StringBuilder.appendVariables() {
        // `distinct` keeps a variable named by several models from being declared twice.
        val allVariables = normalizedModels.flatMap { it.variables }.distinct()
        allVariables.forEach { appendLine("val $it: String by env") }
        if (allVariables.isNotEmpty()) {
            appendLine()
        }
    }

    private fun StringBuilder.appendRequestCall(
        model: ConnektRequestTemplateModel,
        variables: MutableList<Variable>
    ) {
        // Group 1 is the `name` group, so this yields the bare names of the normalized path
        // parameters.
        val pathParams = pathParamRegex.findAll(model.path).map { it.groups[1]!!.value }.toList()
        // Indexes go on from the models before this one, so no two requests share a variable.
        val modelsBefore = normalizedModels.takeWhile { it !== model }
        val queryParamsBefore = modelsBefore.sumOf { it.queryParams.size }
        val headersBefore = modelsBefore.sumOf { it.headers.size }

        append("${model.method}(\"")
        // The first host value is the default, and all host values are offered as lookup choices.
        if (model.hostValues.isNotEmpty()) {
            val hostVarName = "host"
            append("$${hostVarName}$")
            val expression = ConstantNode(model.hostValues.first()).withLookupStrings(model.hostValues)
            variables.add(
                Variable(
                    hostVarName,
                    expression,
                    expression,
                    true,
                    false
                )
            )
        }
        if (model.path.isNotEmpty()) {
            // A leading slash is added only after a host, so a path of `api` becomes `$host$/api`.
            val path = if (model.hostValues.isNotEmpty()) model.path.prefixIfNot("/") else model.path
            append(path)
        }
        appendLine("\") {")

        indent {
            pathParams.forEach { name ->
                appendLine("pathParam(\"$name\", $${name}$)")
                // The default is the Kotlin empty-string literal, so the generated call still
                // compiles.
                variables.add(Variable(name, ConstantNode("\"\""), ConstantNode("\"\""), true, false))
            }

            model.queryParams.forEachIndexed { idx, (name, value) ->
                val index = queryParamsBefore + idx
                // A missing value becomes a template variable whose default text is its own name.
                val resolvedValue = value ?: "${'$'}QUERY_PARAM_$index${'$'}".also {
                    val varName = "QUERY_PARAM_$index"
                    variables.add(Variable(varName, ConstantNode(varName), ConstantNode(varName), true, false))
                }
                appendLine("queryParam(\"$name\", $resolvedValue)")
            }

            model.headers.forEachIndexed { idx, (name, value) ->
                if (value.isNullOrBlank()) {
                    // A blank `Content-Type` header is given `application/json` as its default
                    // value. Other blank headers default to empty.
                    val (defaultExpr, defValue) = when {
                        name.equals("Content-Type", ignoreCase = true) -> ConstantNode("") to ConstantNode("application/json")
                        else -> ConstantNode("") to ConstantNode("")
                    }

                    val variable = Variable("header${headersBefore + idx}", defaultExpr, defValue, true, false)
                    variables.add(variable)

                    appendHeader(name, "$${variable.name}$")
                } else {
                    appendHeader(name, value)
                }
            }

            model.body?.also {
                appendBody(it)
            }

            // The end marker sits inside the block, so the caret finishes after the last generated
            // line of the request.
            appendLine(END)
        }

        appendLine("}")
    }

    private fun Appendable.appendBody(body: RequestBody) {
        when(body) {
            is RequestBody.Text -> parenthesesBlock("body") {
                tripleQuoteText(body.text)
            }
            is RequestBody.Multipart -> appendMultipartBody(body)
        }
    }

    private fun Appendable.appendMultipartBody(body: RequestBody.Multipart) {
        curlyBlock("multipart") {
            body.parts.forEach { part ->
                when(part) {
                    is RequestBody.Multipart.Part.File -> {
                        // Writes the part's name, filename and file, each rendered, as the
                        // arguments of `file(...)`.
                        appendLine("file(${ listOf(part.name, part.filename, part.file).joinToString { it.render() }})")
                    }
                    is RequestBody.Multipart.Part.Text -> curlyBlock("part") {
                        parenthesesBlock("body") {
                            tripleQuoteText(part.text)
                        }
                    }
                }
            }
        }
    }

}
