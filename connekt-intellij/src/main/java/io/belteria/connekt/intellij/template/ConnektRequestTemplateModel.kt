/*
 * Holds one request to be turned into a template: its method, host values, path, query params,
 * headers, variable names and an optional body. The textBody factory takes the body as plain text
 * and goes through the secondary constructor, which takes a url instead of host values and path.
 */
package io.belteria.connekt.intellij.template

data class ConnektRequestTemplateModel(
    val method: String,
    val hostValues: List<String>,
    val path: String,
    val queryParams: List<Pair<String, String?>> = emptyList(),
    val headers: List<Pair<String, String?>> = emptyList(),
    val variables: Set<String> = emptySet(),
    val body: RequestBody? = null,
) {
    companion object {
        fun textBody(
            method: String,
            url: String,
            queryParams: List<Pair<String, String?>> = emptyList(),
            headers: List<Pair<String, String?>> = emptyList(),
            variables: Set<String> = emptySet(),
            body: String? = null,
        ): ConnektRequestTemplateModel {
            // The named argument url fits only the secondary constructor, so the model gets empty
            // hostValues and the url as its path.
            return ConnektRequestTemplateModel(
                method = method,
                url = url,
                queryParams = queryParams,
                headers = headers,
                variables = variables.toSet(),
                body = body?.let { RequestBody.Text(it) }
            )
        }
    }

    /**
     * Stores url unchanged as path, so "/users?id=5" stays "/users?id=5", and hostValues is always
     * empty.
     */
    @Deprecated("")
    constructor(
        method: String,
        url: String,
        queryParams: List<Pair<String, String?>> = emptyList(),
        headers: List<Pair<String, String?>> = emptyList(),
        variables: Set<String> = emptySet(),
        body: RequestBody? = null
    ) : this(
        method = method,
        hostValues = emptyList(),
        path = url,
        queryParams = queryParams,
        headers = headers,
        variables = variables,
        body = body
    )

}
