/*
 * Builds requests from header arrays and converts a request into a Connekt text-body template,
 * passing the URL, header values and body through one extractor.
 */
package io.belteria.connekt.intellij.httpclient

import io.belteria.connekt.intellij.template.ConnektRequestTemplateModel
import io.belteria.connekt.intellij.utils.VariablesExtractor
import io.belteria.connekt.intellij.utils.mapValues

import kotlin.Pair

fun HttpRequest(
    method: String,
    url: String,
    headers: Array<Pair<String, String>>,
    body: String? = null
) = HttpRequest(
    method,
    url,
    headers.toList(),
    body
)

fun HttpRequest.toConnektRequestTemplate(): ConnektRequestTemplateModel {
    val extractor = VariablesExtractor()
    // Shared across URL, headers and body, so the template gets every name found in any of them;
    // as a set, it keeps each name only once.
    val variables = mutableSetOf<String>()
    val urlString = extractor.extractVariables(url, variables)
    val headersMap = headers.mapValues {
        it?.let { value ->
            extractor.extractVariables(value, variables)
        }
    }
    val bodyString = body?.let {
        extractor.extractVariables(it, variables)
    }
    return ConnektRequestTemplateModel.textBody(
        method = method,
        url = urlString,
        headers = headersMap,
        variables = variables,
        body = bodyString
    )
}
