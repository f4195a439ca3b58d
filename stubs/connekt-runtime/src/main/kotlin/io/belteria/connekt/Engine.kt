// Stand-in for the Connekt runtime's request engine: declaration order, selection, HTTP, console events, curl, variable storage.
package io.belteria.connekt

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.belteria.connekt.context.EnvironmentStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintStream
import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager

internal enum class Mode { DEFAULT, CURL, COMPILE_ONLY }

internal class Settings(
    val script: File? = null,
    val envName: String? = null,
    val mode: Mode = Mode.DEFAULT,
    val json: Boolean = false,
    val debug: Boolean = false,
    val number: Int? = null,
    val name: String? = null,
)

/** Ends the script body once the selected declaration has run. */
internal class StopScript : RuntimeException(null, null, false, false)

/** Declarations of one block: each is run when the next one is declared or the block ends. */
internal open class Scope {
    var pending: RequestHolder? = null

    open fun register(holder: RequestHolder) {
        flush()
        pending = holder
    }

    open fun useCase(name: String?, block: () -> Unit) {
        flush()
        Engine.inScope(block)
    }

    open fun flush() {
        pending?.let { pending = null; Engine.run(it) }
    }
}

/** The script's top level: numbers the registrable declarations and runs only the selected one, if any. */
internal class TopScope(private val number: Int?, private val name: String?) : Scope() {
    private val single = number != null || name != null
    var count = 0
    var found = false

    private fun selected(n: Int, declName: String?) = !single || n == number || (name != null && declName == name)

    override fun register(holder: RequestHolder) {
        flush()
        stopIfDone()
        holder.number = ++count
        pending = holder
    }

    override fun useCase(name: String?, block: () -> Unit) {
        flush()
        stopIfDone()
        if (selected(++count, name)) {
            found = true
            Engine.inScope(block)
        }
    }

    override fun flush() {
        val holder = pending ?: return
        pending = null
        if (selected(holder.number, holder.name ?: holder.propertyName)) {
            found = true
            Engine.run(holder)
        }
    }

    private fun stopIfDone() {
        if (single && found) throw StopScript()
    }
}

private class Prepared(val spec: RequestBuilder, val method: String, val url: String, val headers: List<Pair<String, String>>, val bytes: ByteArray?, val shown: String?)

internal object Engine {
    var settings = Settings()
        private set
    var env = EnvironmentStore(File(".").absoluteFile, null)
        private set
    val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
    private val scopes = ArrayDeque<Scope>(listOf(TopScope(null, null)))
    private val clients = HashMap<Any?, HttpClient>()
    private val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
    private var sequence = 0

    private val folder get() = settings.script?.absoluteFile?.parentFile ?: File(".").absoluteFile

    fun start(settings: Settings) {
        this.settings = settings
        env = EnvironmentStore(folder, settings.envName)
        scopes.clear()
        scopes += TopScope(settings.number, settings.name)
    }

    /** Runs the last pending declaration; fails when the selected declaration does not exist. */
    fun finish() {
        val top = scopes.first() as TopScope
        top.flush()
        val wanted = settings.name?.let { "'$it'" } ?: settings.number?.let { "#$it" } ?: return
        check(top.found) { "Request $wanted is not found: the script declares ${top.count} request(s)" }
    }

    fun debug(message: String) {
        if (settings.debug) System.err.println("[connekt] $message")
    }

    fun file(path: String): File = File(path).let { if (it.isAbsolute) it else File(folder, path) }

    fun register(method: String, path: String, name: String?, configure: RequestBuilder.() -> Unit): RequestHolder =
        RequestHolder(method, path, name, configure).also { scopes.last().register(it) }

    fun useCase(name: String?, block: () -> Unit) {
        debug("use case ${name ?: "<unnamed>"}")
        scopes.last().useCase(name, block)
    }

    fun <T> inScope(block: () -> T): T {
        val scope = Scope()
        scopes.addLast(scope)
        try {
            return block().also { scope.flush() }
        } finally {
            scopes.removeLast()
        }
    }

    fun run(holder: RequestHolder) {
        when {
            settings.mode == Mode.CURL -> out.println(curl(prepare(holder)))
            holder.executable != null -> holder.executable!!.execute()
            else -> send(holder)
        }
    }

    private fun prepare(holder: RequestHolder): Prepared {
        val spec = RequestBuilder()
        inScope { spec.(holder.configure)() }
        var url = holder.path
        spec.pathParams.forEach { (name, value) -> url = url.replace("{$name}", encode(value)) }
        if (spec.queryParams.isNotEmpty()) {
            url += (if ('?' in url) "&" else "?") +
                spec.queryParams.joinToString("&") { (name, value) -> encode(name) + (value?.let { "=" + encode(it) } ?: "") }
        }
        val headers = spec.headers.toMutableList()
        fun contentType(value: String) {
            if (headers.none { it.first.equals("Content-Type", true) }) headers += "Content-Type" to value
        }
        val multipart = spec.multipart
        return when {
            multipart != null -> {
                val boundary = "connekt-" + UUID.randomUUID()
                headers.removeIf { it.first.equals("Content-Type", true) && it.second.startsWith("multipart/") }
                contentType("multipart/form-data; boundary=$boundary")
                val bytes = ByteArrayOutputStream()
                val shown = StringBuilder()
                fun write(text: String) = text.also { bytes.writeBytes(it.toByteArray()); shown.append(it) }
                for (part in multipart.parts) {
                    write("--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"" +
                        (part.filename?.let { "; filename=\"$it\"" } ?: "") + "\r\n")
                    val partHeaders = part.headers.toMutableList()
                    val partFile = part.file
                    if (partFile != null && partHeaders.none { it.first.equals("Content-Type", true) }) {
                        partHeaders += "Content-Type" to (Files.probeContentType(partFile.toPath()) ?: "application/octet-stream")
                    }
                    partHeaders.forEach { (name, value) -> write("$name: $value\r\n") }
                    write("\r\n")
                    if (partFile != null) {
                        bytes.writeBytes(readFile(partFile))
                        shown.append("< ${partFile.path}")
                    } else {
                        write(part.text)
                    }
                    write("\r\n")
                }
                write("--$boundary--\r\n")
                Prepared(spec, holder.method, url, headers, bytes.toByteArray(), shown.toString())
            }
            spec.form.isNotEmpty() -> {
                contentType("application/x-www-form-urlencoded")
                val text = spec.form.joinToString("&") { (name, value) -> URLEncoder.encode(name, Charsets.UTF_8) + "=" + URLEncoder.encode(value, Charsets.UTF_8) }
                Prepared(spec, holder.method, url, headers, text.toByteArray(), text)
            }
            spec.file != null -> Prepared(spec, holder.method, url, headers, readFile(spec.file!!), null)
            else -> Prepared(spec, holder.method, url, headers, spec.text?.toByteArray(), spec.text)
        }
    }

    fun send(holder: RequestHolder): Response {
        val request = prepare(holder)
        val id = (++sequence).toString()
        debug("sending ${holder.name ?: holder.propertyName ?: "request"}: ${request.method} ${request.url}")
        emit(JsonObject().apply {
            addProperty("event", "request")
            addProperty("id", id)
            addProperty("index", sequence)
            addProperty("method", request.method)
            addProperty("url", request.url)
            add("headers", headerArray(request.headers))
            addProperty("body", request.shown)
            request.spec.file?.let { addProperty("savedTo", it.path) }
        })

        val uri = runCatching { URI(request.url) }.getOrNull()
        require(uri != null && uri.scheme in setOf("http", "https") && uri.host != null) {
            "Invalid request URL '${request.url}': it must be an absolute http:// or https:// URL"
        }
        val builder = HttpRequest.newBuilder(uri)
        when {
            request.bytes != null -> builder.method(request.method, HttpRequest.BodyPublishers.ofByteArray(request.bytes))
            request.method == "GET" -> builder.GET()
            request.method == "DELETE" -> builder.DELETE()
            else -> builder.method(request.method, HttpRequest.BodyPublishers.noBody())
        }
        if (uri.scheme == "http") builder.version(HttpClient.Version.HTTP_1_1)
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        val start = System.nanoTime()
        val response = try {
            client(request.spec).send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
        } catch (e: IOException) {
            val reason = generateSequence<Throwable>(e) { it.cause }.firstNotNullOfOrNull { it.message } ?: e.javaClass.simpleName
            throw IllegalStateException("${request.method} ${request.url} failed: $reason", e)
        }
        val duration = (System.nanoTime() - start) / 1_000_000
        val headers = response.headers().map().filterKeys { !it.startsWith(":") }
        val bytes = response.body()
        val type = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.firstOrNull()
        val text = isText(type, bytes)
        val saved = request.spec.saveTo
            ?: if (!text && bytes.isNotEmpty()) {
                File(System.getProperty("user.home"), ".connekt/responses/$id-" + uri.path.substringAfterLast('/').ifBlank { "response" })
            } else null
        saved?.let { it.absoluteFile.parentFile.mkdirs(); it.writeBytes(bytes) }
        emit(JsonObject().apply {
            addProperty("event", "response")
            addProperty("id", id)
            addProperty("status", response.statusCode())
            addProperty("protocol", if (response.version() == HttpClient.Version.HTTP_2) "HTTP/2" else "HTTP/1.1")
            add("headers", headerArray(headers.flatMap { (name, values) -> values.map { name to it } }))
            addProperty("body", if (text && bytes.isNotEmpty()) bytes.toString(Charsets.UTF_8) else null)
            addProperty("savedTo", saved?.absolutePath)
            addProperty("duration", duration)
        })
        return Response(response.statusCode(), headers, bytes, saved)
    }

    private fun emit(event: JsonObject) {
        if (settings.mode == Mode.CURL) return
        if (settings.json) return out.println(gson.toJson(event))
        fun field(name: String) = event.get(name)?.takeUnless { it.isJsonNull }?.asString
        val text = StringBuilder()
        if (field("event") == "request") {
            text.append("### ${field("method")} ${field("url")}\n")
        } else {
            text.append("${field("protocol")} ${field("status")} (${field("duration")} ms)\n")
        }
        event.getAsJsonArray("headers").forEach { text.append("${it.asJsonArray[0].asString}: ${it.asJsonArray[1].asString}\n") }
        field("body")?.let { text.append("\n$it\n") }
        field("savedTo")?.let { text.append("\n${if (field("event") == "request") "Request" else "Response"} file saved.\n> $it\n") }
        out.println(text)
    }

    private fun headerArray(headers: List<Pair<String, String>>) =
        JsonArray().apply { headers.forEach { (name, value) -> add(JsonArray().apply { add(name); add(value) }) } }

    private fun curl(request: Prepared): String {
        val words = mutableListOf("curl")
        val multipart = request.spec.multipart
        val hasBody = request.bytes != null
        when {
            request.method == "HEAD" -> words += "--head"
            request.method != "GET" || hasBody -> words += listOf("-X", request.method)
        }
        request.headers
            .filterNot { multipart != null && it.first.equals("Content-Type", true) && it.second.startsWith("multipart/") }
            .forEach { (name, value) -> words += listOf("-H", quote("$name: $value")) }
        when {
            multipart != null -> multipart.parts.forEach { part ->
                val type = part.headers.firstOrNull { it.first.equals("Content-Type", true) }?.second?.let { ";type=$it" } ?: ""
                val value = part.file?.let { "@${it.path}" + (part.filename?.let { name -> ";filename=$name" } ?: "") } ?: part.text
                words += listOf("-F", quote("${part.name}=$value$type"))
            }
            request.spec.file != null -> words += listOf("--data-binary", quote("@${request.spec.file!!.path}"))
            request.shown != null -> words += listOf("--data-raw", quote(request.shown))
        }
        words += quote(request.url)
        return words.joinToString(" ")
    }

    private fun quote(text: String) = "'" + text.replace("'", "'\\''") + "'"

    private fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")

    private fun readFile(file: File): ByteArray {
        check(file.isFile) { "File $file is not found" }
        return file.readBytes()
    }

    private fun isText(type: String?, bytes: ByteArray): Boolean =
        if (type != null) Regex("text/|json|xml|javascript|x-www-form-urlencoded|yaml|csv").containsMatchIn(type.lowercase())
        else runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)) }.isSuccess

    private fun client(spec: RequestBuilder): HttpClient = clients.getOrPut(spec.insecure to spec.keyStore) {
        val builder = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30))
        if (spec.insecure || spec.keyStore != null) {
            val keyManagers = spec.keyStore?.let { (file, password) ->
                val store = KeyStore.getInstance(file, password.toCharArray())
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }.keyManagers
            }
            builder.sslContext(SSLContext.getInstance("TLS").apply { init(keyManagers, if (spec.insecure) arrayOf(TrustAll) else null, null) })
        }
        builder.build()
    }

    /** Stores a `then` value as JSON under [name] in ~/.connekt/storage/variables.json, keeping the other keys. */
    fun store(name: String, value: Any?) {
        if (value == Unit) return
        val file = File(System.getProperty("user.home"), ".connekt/storage/variables.json")
        val root = runCatching { JsonParser.parseString(file.readText()).asJsonObject }.getOrNull() ?: JsonObject()
        root.add(name, gson.toJsonTree(value))
        root.remove("$name#expiresAt")
        file.parentFile.mkdirs()
        val temp = File(file.parentFile, "variables.json.tmp")
        temp.writeText(GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create().toJson(root))
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        debug("stored variable $name")
    }

    private object TrustAll : X509ExtendedTrustManager() {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) {}
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
