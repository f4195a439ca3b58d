/*
 * Converts a curl command line into a ConnektRequestTemplateModel. parse first splits the text
 * into shell-like tokens, then walks them once, matching each known flag and collecting the
 * method, URL, headers, body text and multipart parts. Every value that may hold a variable
 * reference goes through VariablesExtractor together with one mutable name set, and that set
 * becomes the model's variables. After the walk, parse chooses the body and method, then splits
 * the URL into host, path and quoted query parameters.
 */
package io.belteria.connekt.intellij.curl

import io.belteria.connekt.intellij.template.ConnektRequestTemplateModel
import io.belteria.connekt.intellij.template.RequestBody
import io.belteria.connekt.intellij.template.StringTemplateParam
import io.belteria.connekt.intellij.utils.VariablesExtractor
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64

class CurlConverter {
    // Group 1 is the host with its scheme, group 2 the path: "https://a.b:8080/users" gives
    // "https://a.b:8080" and "/users".
    private val urlRegex = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*://[^/]*)(.*)$")

    /**
     * One extractor serves every step, always called with the same variableNames set that parse
     * creates.
     */
    private val variablesExtractor = VariablesExtractor()

    fun parse(curlCommand: String): ConnektRequestTemplateModel {
        val tokens = tokenize(curlCommand)
        val variableNames = mutableSetOf<String>()

        // GET is the default. The flag below records an explicit -X, so that a data flag does not
        // later turn the method into POST.
        var method = "GET"
        var methodExplicitlySet = false
        var url: String? = null
        val headers = mutableListOf<Pair<String, String>>()
        val dataParts = mutableListOf<String>()
        val multipartParts = mutableListOf<RequestBody.Multipart.Part>()

        var i = 0

        // A leading "curl" in any case is skipped; a command without it is parsed the same way.
        if (tokens.isNotEmpty() && tokens[0].equals("curl", ignoreCase = true)) {
            i++
        }

        while (i < tokens.size) {
            val token = tokens[i]
            val (flag, embeddedValue) = splitFlagValue(token)
            // The option value is either given as "--flag=value" or as the following token
            val value = embeddedValue ?: tokens.getOrNull(i + 1)

            // A matched flag consumes one token when its value was embedded after "=" and two
            // otherwise. A flag that is the last token has no value, so it falls through to the
            // single i++ below and is ignored.
            when {
                flag == "-X" || flag == "--request" -> {
                    if (value != null) {
                        method = value
                        methodExplicitlySet = true
                        i += if (embeddedValue != null) 1 else 2
                        continue
                    }
                }

                flag == "-H" || flag == "--header" -> {
                    if (value != null) {
                        // A header without a colon is dropped, but its value token is still
                        // consumed.
                        parseHeader(value, variableNames)?.let { headers.add(it) }
                        i += if (embeddedValue != null) 1 else 2
                        continue
                    }
                }

                // All four forms are handled alike. Each occurrence adds one part, and the parts
                // are later joined with "&", so -d a=1 -d b=2 gives a=1&b=2.
                flag == "-d" || flag == "--data" || flag == "--data-raw" || flag == "--data-binary" -> {
                    if (value != null) {
                        val bodyText = unquote(value)
                        val processedBody = variablesExtractor.extractVariables(bodyText, variableNames)
                        dataParts.add(processedBody)
                        i += if (embeddedValue != null) 1 else 2
                        continue
                    }
                }

                flag == "--data-urlencode" -> {
                    if (value != null) {
                        val dataValue = unquote(value)
                        val encodedData = encodeUrlData(dataValue, variableNames)
                        dataParts.add(encodedData)
                        i += if (embeddedValue != null) 1 else 2
                        continue
                    }
                }

                flag == "-F" || flag == "--form" -> {
                    if (value != null) {
                        val formValue = unquote(value)
                        // A form value without "=" yields null and adds no part.
                        val part = parseFormPart(formValue, variableNames)
                        if (part != null) {
                            multipartParts.add(part)
                        }
                        i += if (embeddedValue != null) 1 else 2
                        continue
                    }
                }

                flag == "-b" || flag == "--cookie" -> {
                    if (value != null) {
                        val cookieValue = unquote(value)
                        val processedValue = variablesExtractor.extractVariables(cookieValue, variableNames)
                        // Each -b adds its own Cookie header with the cookie string as given.
                        headers.add("Cookie" to processedValue)
                        i += if (embeddedValue != null) 1 else 2
                        continue
                    }
                }

                flag == "-u" || flag == "--user" -> {
                    if (value != null) {
                        val credentials = unquote(value)
                        headers.add(createBasicAuthHeader(credentials, variableNames))
                        i += if (embeddedValue != null) 1 else 2
                        continue
                    }
                }

                flag == "--url" -> {
                    if (value != null) {
                        // A later --url or bare URL token replaces an earlier one, so the last one
                        // wins.
                        url = normalizeUrl(unquote(value))
                        i += if (embeddedValue != null) 1 else 2
                        continue
                    }
                }

                else -> {
                    // Tokens that are not known flags are checked for a URL shape. Other tokens
                    // are skipped one at a time, so an unknown flag's argument is read as a token
                    // of its own.
                    if (looksLikeUrl(token)) {
                        url = normalizeUrl(unquote(token))
                    }
                }
            }
            i++
        }

        if (url == null) {
            throw IllegalArgumentException(
                "No URL found in curl command. Possible reasons:\n" +
                        " - URL is missing entirely\n" +
                        " - URL doesn't look like a valid address (should contain a dot or be 'localhost')\n" +
                        " - URL is placed after unsupported options\n\n" +
                        "Supported formats:\n" +
                        " - curl https://example.com/api\n" +
                        " - curl example.com/api (http:// will be added automatically)\n" +
                        " - curl --url https://example.com/api\n" +
                        " - curl localhost:8080/api"
            )
        }

        val body = when {
            // Multipart parts win over data parts: when both are present, the -d text is left out
            // of the body.
            multipartParts.isNotEmpty() -> RequestBody.Multipart(multipartParts)
            dataParts.isNotEmpty() -> RequestBody.Text(dataParts.joinToString("&"))
            else -> null
        }

        val hasData = dataParts.isNotEmpty() || multipartParts.isNotEmpty()
        val finalMethod = when {
            // -X always takes precedence: "-X GET -d x" stays GET, and only data without -X gives
            // POST.
            hasData && !methodExplicitlySet -> "POST"
            else -> method
        }

        // Variables are extracted from the whole URL before the query string is split off, so both
        // the path and the parameters are processed.
        val processedUrl = variablesExtractor.extractVariables(url, variableNames)
        val (cleanUrl, queryParams) = extractQueryParams(processedUrl, variableNames)
        // normalizeUrl puts a scheme on every URL, so the regex normally matches; when it does
        // not, hostValues is empty and the path is "".
        val urlMatch = urlRegex.find(cleanUrl)
        val hostValues = urlMatch?.groupValues?.get(1)?.let { listOf(it) } ?: emptyList()
        val path = urlMatch?.groupValues?.get(2) ?: ""

        return ConnektRequestTemplateModel(
            method = finalMethod,
            hostValues = hostValues,
            path = path,
            queryParams = queryParams,
            headers = headers,
            variables = variableNames,
            body = body
        )
    }

    /**
     * Quote characters only switch the quoting state and are never kept, so a'b c'd becomes the
     * single token "ab cd". Backslash escapes are read only inside double quotes; inside single
     * quotes, and outside quotes except before a newline, the backslash stays as a literal
     * character.
     */
    private fun tokenize(command: String): List<String> {
        val tokens = mutableListOf<String>()
        var current = StringBuilder()
        var inSingleQuote = false
        var inDoubleQuote = false
        var i = 0

        while (i < command.length) {
            val char = command[i]

            when {
                char == '\'' && !inDoubleQuote -> inSingleQuote = !inSingleQuote
                char == '"' && !inSingleQuote -> inDoubleQuote = !inDoubleQuote
                // Inside double quotes, \" \\ \$ give the plain character and \n \t \r give
                // control characters, while any other pair such as \q keeps both characters.
                char == '\\' && inDoubleQuote && i + 1 < command.length -> {
                    val next = command[i + 1]
                    when (next) {
                        '"', '\\', '$' -> {
                            current.append(next)
                            i++
                        }
                        'n' -> {
                            current.append('\n')
                            i++
                        }
                        't' -> {
                            current.append('\t')
                            i++
                        }
                        'r' -> {
                            current.append('\r')
                            i++
                        }
                        else -> {
                            current.append('\\')
                            current.append(next)
                            i++
                        }
                    }
                }
                // An unquoted pipe ends the curl command
                char == '|' && !inSingleQuote && !inDoubleQuote -> {
                    if (current.isNotEmpty()) {
                        tokens.add(current.toString())
                    }
                    // Any text after the pipe is never tokenized.
                    return tokens
                }
                // Line continuation outside quotes
                char == '\\' && !inSingleQuote && !inDoubleQuote &&
                        i + 1 < command.length && command[i + 1] == '\n' -> {
                    // Skips the backslash here and the newline through the i++ below, so neither
                    // one splits the current token.
                    i++
                }
                char.isWhitespace() && !inSingleQuote && !inDoubleQuote -> {
                    if (current.isNotEmpty()) {
                        tokens.add(current.toString())
                        current = StringBuilder()
                    }
                }
                else -> current.append(char)
            }
            i++
        }

        // Flushes the last token; an unclosed quote simply runs to the end of the input.
        if (current.isNotEmpty()) {
            tokens.add(current.toString())
        }

        return tokens
    }

    private fun parseHeader(headerToken: String, variableNames: MutableSet<String>): Pair<String, String>? {
        // Splits only at the first colon: "Authorization: Bearer a:b" gives the key
        // "Authorization" and the value "Bearer a:b", both trimmed.
        val parts = headerToken.split(":", limit = 2)
        if (parts.size != 2) return null
        val key = parts[0].trim()
        val value = parts[1].trim()
        val processedValue = variablesExtractor.extractVariables(value, variableNames)
        return key to processedValue
    }

    /**
     * Only tokens starting with "-" are split, at the first "=": "--data=a=b" gives ("--data",
     * "a=b"). Any other token comes back with a null value.
     */
    private fun splitFlagValue(token: String): Pair<String, String?> {
        if (!token.startsWith("-")) return token to null
        val eqIndex = token.indexOf('=')
        return if (eqIndex != -1) {
            token.substring(0, eqIndex) to token.substring(eqIndex + 1)
        } else {
            token to null
        }
    }

    /**
     * Strips one matching pair of outer quotes. The length check keeps a lone "'" as it is. Since
     * tokenize already removes quote characters, this matters mainly for quotes that survived as
     * escapes, such as \" inside double quotes.
     */
    private fun unquote(token: String): String {
        return when {
            token.startsWith("'") && token.endsWith("'") && token.length >= 2 -> {
                token.substring(1, token.length - 1)
            }

            token.startsWith("\"") && token.endsWith("\"") && token.length >= 2 -> {
                token.substring(1, token.length - 1)
            }

            else -> token
        }
    }

    /**
     * "localhost:8080/api" and "1.5" pass; "api/users" fails because it has no scheme, no dot and
     * no localhost prefix.
     */
    private fun looksLikeUrl(token: String): Boolean {
        if (token.startsWith("-")) return false

        val unquoted = unquote(token)
        return unquoted.startsWith("http://") ||
                unquoted.startsWith("https://") ||
                unquoted.contains(".") ||
                unquoted.startsWith("localhost")
    }

    private fun normalizeUrl(url: String): String {
        return if (!url.startsWith("http://") && !url.startsWith("https://")) {
            "http://$url"
        } else {
            url
        }
    }

    /**
     * Splits at the first "?". Each value is wrapped in double quotes: "?a=1&b" gives a with "1"
     * in quotes and b with an empty quoted value. A URL without "?" comes back unchanged with no
     * parameters.
     */
    private fun extractQueryParams(
        url: String,
        variableNames: MutableSet<String>
    ): Pair<String, List<Pair<String, String>>> {
        val parts = url.split("?", limit = 2)
        if (parts.size == 1) return url to emptyList()

        val baseUrl = parts[0]
        val queryString = parts[1]
        val queryParams = queryString.split("&").mapNotNull { param ->
            val kv = param.split("=", limit = 2)
            // An empty segment, as after a trailing "&", is no parameter.
            if (param.isEmpty()) return@mapNotNull null
            val key = kv[0].trim()
            val value = kv.getOrNull(1)?.trim()
            val processedValue = value?.let {
                variablesExtractor.extractVariables(it, variableNames)
            }
            // A parameter without "=" gets an empty value.
            key to "\"${processedValue.orEmpty()}\""
        }

        return baseUrl to queryParams
    }

    /**
     * Handles three forms: "=content" gives only the encoded content, "name=content" keeps the
     * name raw and encodes the content after the first "=", and anything else is encoded whole.
     * Example: "q=a b" gives "q=a+b".
     */
    private fun encodeUrlData(data: String, variableNames: MutableSet<String>): String {
        val processedData = variablesExtractor.extractVariables(data, variableNames)

        return when {
            processedData.startsWith("=") -> {
                val content = processedData.substring(1)
                urlEncode(content)
            }
            processedData.contains("=") -> {
                val eqIndex = processedData.indexOf('=')
                val name = processedData.substring(0, eqIndex)
                val content = processedData.substring(eqIndex + 1)
                "$name=${urlEncode(content)}"
            }
            else -> urlEncode(processedData)
        }
    }

    /**
     * Splits at the first "=". A value starting with "@" names a file, as in "avatar=@/tmp/a.png".
     * Any other value becomes a text part with no content type.
     */
    private fun parseFormPart(formData: String, variableNames: MutableSet<String>): RequestBody.Multipart.Part? {
        val eqIndex = formData.indexOf('=')
        if (eqIndex == -1) return null

        val name = formData.substring(0, eqIndex)
        val value = formData.substring(eqIndex + 1)

        if (value.startsWith("@")) {
            val fileSpec = value.substring(1)
            return parseFilePart(name, fileSpec, variableNames)
        } else {
            val processedValue = variablesExtractor.extractVariables(value, variableNames)
            return RequestBody.Multipart.Part.Text(
                name = name,
                contentType = null,
                text = processedValue
            )
        }
    }

    /**
     * Options follow ";" after the path. Only "filename=" is read; others, such as type=, are
     * ignored.
     */
    private fun parseFilePart(
        name: String,
        fileSpec: String,
        variableNames: MutableSet<String>
    ): RequestBody.Multipart.Part.File {
        val parts = fileSpec.split(";")
        val filePath = variablesExtractor.extractVariables(parts[0], variableNames)

        var customFilename: String? = null

        for (i in 1 until parts.size) {
            val option = parts[i]
            val optEqIndex = option.indexOf('=')
            if (optEqIndex != -1) {
                val optName = option.substring(0, optEqIndex).trim()
                val optValue = option.substring(optEqIndex + 1).trim()
                when (optName) {
                    "filename" -> customFilename = variablesExtractor.extractVariables(optValue, variableNames)
                }
            }
        }

        // Without a filename option, the name is the last segment after "/" or "\": "/tmp/a.png"
        // gives "a.png" and "C:\dir\b.txt" gives "b.txt".
        val filename = customFilename ?: filePath.substringAfterLast("/").substringAfterLast("\\")

        return RequestBody.Multipart.Part.File(
            name = StringTemplateParam(name),
            filename = StringTemplateParam(filename),
            file = StringTemplateParam(filePath)
        )
    }

    /**
     * Example: "user:pass" gives "Basic dXNlcjpwYXNz". The credentials are read after variable
     * extraction, so the "$" check below sees the processed text.
     */
    private fun createBasicAuthHeader(credentials: String, variableNames: MutableSet<String>): Pair<String, String> {
        val processedCredentials = variablesExtractor.extractVariables(credentials, variableNames)
        // Credentials containing variables are kept as-is instead of being Base64-encoded
        val authValue = if (processedCredentials.contains("$")) {
            "Basic $processedCredentials"
        } else {
            val encoded = Base64.getEncoder().encodeToString(processedCredentials.toByteArray(StandardCharsets.UTF_8))
            "Basic $encoded"
        }
        return "Authorization" to authValue
    }

    // URL-encodes the text while leaving $variable references untouched
    private fun urlEncode(value: String): String {
        // Literal stretches are encoded and variable references are copied as they stand. Example:
        // "a b$x/c" gives "a+b", "$x" and "%2Fc", which join to "a+b$x%2Fc".
        val parts = mutableListOf<String>()
        var lastEnd = 0

        // A name ends at the first character that is not a letter, digit or underscore: in "$id.x"
        // only "$id" is kept unencoded.
        val variablePattern = Regex("""\$([a-zA-Z_][a-zA-Z0-9_]*)""")
        for (match in variablePattern.findAll(value)) {
            if (match.range.first > lastEnd) {
                val beforeVar = value.substring(lastEnd, match.range.first)
                parts.add(URLEncoder.encode(beforeVar, StandardCharsets.UTF_8))
            }

            parts.add(match.value)

            lastEnd = match.range.last + 1
        }

        if (lastEnd < value.length) {
            val afterLastVar = value.substring(lastEnd)
            parts.add(URLEncoder.encode(afterLastVar, StandardCharsets.UTF_8))
        }

        // parts stays empty only for an empty value, because any text without a variable is added
        // whole by the step above.
        return if (parts.isEmpty()) {
            URLEncoder.encode(value, StandardCharsets.UTF_8)
        } else {
            parts.joinToString("")
        }
    }
}
