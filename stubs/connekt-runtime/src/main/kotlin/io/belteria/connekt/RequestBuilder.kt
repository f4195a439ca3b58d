// Stand-in for the Connekt runtime's request block DSL and the response handed to `then` handlers.
package io.belteria.connekt

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.Base64

class RequestBuilder internal constructor() {
    internal val headers = mutableListOf<Pair<String, String>>()
    internal val queryParams = mutableListOf<Pair<String, String?>>()
    internal val pathParams = mutableMapOf<String, String>()
    internal val form = mutableListOf<Pair<String, String>>()
    internal var text: String? = null
    internal var file: File? = null
    internal var multipart: MultipartBuilder? = null
    internal var saveTo: File? = null
    internal var insecure = false
    internal var keyStore: Pair<File, String>? = null

    fun header(@HeaderName name: String, @HeaderValue(ofHeader = "") value: String) {
        headers += name to value
    }

    fun header(@Header header: Pair<String, String>) = header(header.first, header.second)

    fun contentType(@HeaderValue(ofHeader = "Content-Type") value: String) = header("Content-Type", value)

    fun accept(@HeaderValue(ofHeader = "Accept") value: String) = header("Accept", value)

    fun basicAuth(user: String, password: String) =
        header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray()))

    fun bearerAuth(token: String) = header("Authorization", "Bearer $token")

    /** A null value adds the bare name (`?flag`). */
    fun queryParam(name: String, value: Any?) {
        queryParams += name to value?.toString()
    }

    /** Replaces `{name}` in the path. */
    fun pathParam(name: String, value: Any?) {
        pathParams[name] = value.toString()
    }

    fun body(@Body text: String) {
        this.text = text
    }

    fun body(file: File) {
        this.file = Engine.file(file.path)
    }

    /** A field of an `application/x-www-form-urlencoded` body. */
    fun formParam(name: String, value: Any?) {
        form += name to value.toString()
    }

    fun multipart(configure: MultipartBuilder.() -> Unit) {
        (multipart ?: MultipartBuilder().also { multipart = it }).configure()
    }

    /** Writes the response body to [path] (relative to the script's folder). */
    fun saveResponseTo(path: String) {
        saveTo = Engine.file(path)
    }

    /** Accepts any server certificate and host name. */
    fun insecure() {
        insecure = true
    }

    /** Presents the client certificate of a PKCS12 or JKS key store. */
    fun clientCertificate(keyStore: String, password: String) {
        this.keyStore = Engine.file(keyStore) to password
    }
}

class MultipartBuilder internal constructor() {
    internal val parts = mutableListOf<PartBuilder>()

    fun file(name: String, filename: String, file: File, contentType: String? = null) {
        parts += PartBuilder(name, filename).also { part ->
            part.file = Engine.file(file.path)
            contentType?.let { part.contentType(it) }
        }
    }

    fun file(name: String, filename: String, file: String) = file(name, filename, File(file))

    fun part(name: String? = null, configure: PartBuilder.() -> Unit) {
        parts += PartBuilder(name ?: "part${parts.size + 1}", null).apply(configure)
    }
}

class PartBuilder internal constructor(val name: String, val filename: String?) {
    internal val headers = mutableListOf<Pair<String, String>>()
    internal var text: String = ""
    internal var file: File? = null

    fun header(@HeaderName name: String, @HeaderValue(ofHeader = "") value: String) {
        headers += name to value
    }

    fun contentType(@HeaderValue(ofHeader = "Content-Type") value: String) = header("Content-Type", value)

    fun body(@Body text: String) {
        this.text = text
    }
}

class Response internal constructor(
    val code: Int,
    val headers: Map<String, List<String>>,
    val bytes: ByteArray,
    /** The file the body was saved to, if any. */
    val file: File?,
) {
    val body: String get() = bytes.toString(Charsets.UTF_8)

    val json: JsonElement by lazy { JsonParser.parseString(body) }

    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()

    /** Reads `$.a.b[0].c` from the JSON body; null when a step is missing. */
    fun jsonPathOrNull(path: String): JsonElement? =
        Regex("""\[(\d+)]|[^.\[\]]+""").findAll(path.removePrefix("$")).fold(json as JsonElement?) { node, step ->
            val index = step.groupValues[1]
            if (index.isNotEmpty()) (node as? JsonArray)?.takeIf { index.toInt() < it.size() }?.get(index.toInt())
            else (node as? JsonObject)?.get(step.value)
        }?.takeUnless { it.isJsonNull }

    /** The value at [path] as text (JSON text for objects and arrays); fails when it is missing. */
    fun jsonPath(path: String): String {
        val value = jsonPathOrNull(path) ?: error("JSON path '$path' is not found in the response body: $body")
        return if (value.isJsonPrimitive) value.asString else value.toString()
    }
}
