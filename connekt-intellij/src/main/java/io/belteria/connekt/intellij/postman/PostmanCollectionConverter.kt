/*
 * Converts the JSON text of a Postman collection into Connekt request template models. The item
 * tree is walked recursively: an item with a request gives one model, and an item without one is
 * treated as a folder whose own item array is walked, so nested folders flatten into one list in
 * document order. For each request the URL, query parameters, headers and body are read in that
 * order. Each of these texts goes through VariablesExtractor together with one name set shared by
 * all four steps, and the returned text is what is stored.
 */
package io.belteria.connekt.intellij.postman

import io.belteria.connekt.intellij.template.ConnektRequestTemplateModel
import io.belteria.connekt.intellij.template.RequestBody
import io.belteria.connekt.intellij.utils.VariablesExtractor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class PostmanCollectionConverter {
    /**
     * One extractor instance serves every request this converter parses.
     */
    private val variablesExtractor = VariablesExtractor()

    fun parse(text: String): List<ConnektRequestTemplateModel> {
        val je = Json.parseToJsonElement(text)
        return parseContainingItemArray(je)
    }

    private fun parseContainingItemArray(root: JsonElement): List<ConnektRequestTemplateModel> {
        // A missing item key gives an empty list, while an item value that is not an array throws.
        val itemsJsonArr = root.jsonObject["item"]?.jsonArray ?: return emptyList()
        return itemsJsonArr.flatMap { parseContainingRequestItem(it) }
    }

    private fun parseContainingRequestItem(item: JsonElement): List<ConnektRequestTemplateModel> {
        val request = item.jsonObject["request"]
            // A request given as a plain url string is a GET of that url.
            ?.let { if (it is JsonPrimitive) JsonObject(mapOf("method" to JsonPrimitive("GET"), "url" to it)) else it }
            ?: return parseContainingItemArray(item)
        // toString gives the JSON form, so trim('"') strips the quotes around a string value.
        val name = item.jsonObject["name"]?.toString()?.trim('"') ?: ""
        // A request without a method, or without a url below, yields no model, so the item is
        // dropped from the result.
        val method = request.jsonObject["method"]?.toString()?.trim('"') ?: return emptyList()
        // This set is filled by all the parse steps below and stored in the model, so each request
        // carries its own set of names.
        val variableNames = mutableSetOf<String>()

        val urlObj = request.jsonObject["url"] ?: return emptyList()
        val url = parseUrl(urlObj, variableNames)
        // Query parameters are read only from a url object; a string url keeps its query inside
        // the url text.
        val queryParams = parseQueryParams(urlObj, variableNames)
        val headers = parseHeaders(request, variableNames)
        val body = parseBody(request, variableNames)

        return listOf(
            ConnektRequestTemplateModel(
                method,
                url,
                queryParams,
                headers,
                variableNames,
                body,
            )
        )
    }

    private fun parseBody(
        request: JsonElement,
        variableNames: MutableSet<String>,
    ): RequestBody? {
        val bodyObj = request.jsonObject["body"] ?: return null
        val bodyMode = bodyObj.jsonObject["mode"]?.toString()?.trim('"')
        // Only the formdata and raw modes produce a body; any other mode, or a missing one, gives
        // null.
        when (bodyMode) {
            "formdata" -> {
                val formdataBodyArr = bodyObj.jsonObject["formdata"]?.jsonArray
                // A part with no key is dropped, and so is any part whose type is not text,
                // including a part with no type, since null is not "text".
                val multipartParts = formdataBodyArr?.mapNotNull {
                    val partType = it.jsonObject["type"]?.toString()?.trim('"')
                    val partKey = it.jsonObject["key"]?.toString()?.trim('"') ?: return@mapNotNull null
                    if (partType != "text") {
                        return@mapNotNull null
                    }
                    val partValue = it.jsonObject["value"]?.toString()?.trim('"') ?: ""
                    val processedPartValue = extractVariables(partValue, variableNames)
                    val contentType = it.jsonObject["contentType"]?.toString()?.trim('"')
                    RequestBody.Multipart.Part.Text(partKey, contentType, processedPartValue)
                }

                // A missing formdata array, or one where every part was dropped, gives no body
                // instead of an empty multipart.
                return multipartParts?.let { if (it.isNotEmpty()) RequestBody.Multipart(it) else null }
            }

            "raw" -> {
                // raw must be a JSON primitive; content yields the unescaped string, unlike
                // toString.
                val rawBody = bodyObj.jsonObject["raw"] as? JsonPrimitive ?: return null
                val processedBody = extractVariables(rawBody.content, variableNames)
                return RequestBody.Text(processedBody)
            }

            else -> return null
        }
    }

    private fun parseHeaders(
        request: JsonElement,
        variableNames: MutableSet<String>,
    ): List<Pair<String, String?>> {
        val headers: MutableList<Pair<String, String?>> = mutableListOf()
        val headerArr = request.jsonObject["header"]?.jsonArray
        headerArr?.forEach {
            val key = it.jsonObject["key"]?.toString()?.trim('"') ?: return@forEach
            // A header with no or a null value is kept with a null value. A header with no key is
            // skipped. Only the outer quotes go, so escaped quotes at the value's ends stay.
            val value = it.jsonObject["value"]?.takeIf { it != JsonNull }?.toString()?.removeSurrounding("\"")?.let { extractVariables(it, variableNames) }
            headers.add(key to value)
        }
        return headers
    }

    private fun parseQueryParams(urlObj: JsonElement, variableNames: MutableSet<String>): List<Pair<String, String>> {
        val queryParams: MutableList<Pair<String, String>> = mutableListOf()
        if (urlObj !is JsonObject) {
            return queryParams
        }
        val urlQueryParams =
            urlObj["query"]?.jsonArray ?: return queryParams
        urlQueryParams.forEach {
            val paramKey = it.jsonObject["key"]?.toString()?.trim('"') ?: return@forEach
            // For a value "id", the JSON form "\"id\"" loses its outer quotes, and after wrapping
            // the stored pair is (key, "\"id\"").
            val paramVal = it.jsonObject["value"]?.takeIf { it != JsonNull }?.toString()?.removeSurrounding("\"")?.let { extractVariables(it, variableNames) }
            // The value is stored already wrapped in double quotes; no or a null value gives an
            // empty one.
            queryParams.add(paramKey to "\"${paramVal.orEmpty()}\"")
        }
        return queryParams
    }

    private fun parseUrl(urlObj: JsonElement, variableNames: MutableSet<String>): String {
        // A string url is used as it is, passed only through the extractor.
        if (urlObj is JsonPrimitive) {
            return extractVariables(urlObj.content, variableNames)
        } else {
            val protocol = urlObj.jsonObject["protocol"]?.toString()?.trim('"') ?: "https"
            val host = when (val hostElement = urlObj.jsonObject["host"]) {
                is JsonArray -> hostElement.joinToString(".") { it.toString().trim('"') }
                is JsonPrimitive -> hostElement.content
                else -> ""
            }

            val subPath = when (val pathElement = urlObj.jsonObject["path"]) {
                is JsonArray -> pathElement.joinToString("/") { it.toString().trim('"') }
                is JsonPrimitive -> pathElement.content
                else -> ""
            }

            // A slash is added only when one is missing, so a path that already starts with one is
            // not doubled, and an empty path becomes "/".
            val rawPath = if (subPath.startsWith("/")) subPath else "/$subPath"
            val url = "$protocol://$host$rawPath"
            return extractVariables(url, variableNames)
        }
    }

    private fun extractVariables(text: String, variableNames: MutableSet<String>): String {
        return variablesExtractor.extractVariables(text, variableNames)
    }
}
