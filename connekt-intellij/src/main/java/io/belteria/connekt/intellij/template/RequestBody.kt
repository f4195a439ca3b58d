/*
 * Models a request body as plain text or multipart parts. Text parts carry literal strings, while
 * a file part's name, filename and file are TemplateParams.
 */
package io.belteria.connekt.intellij.template

sealed class RequestBody {
    data class Text(val text: String) : RequestBody()

    data class Multipart(val parts: List<Part>) : RequestBody() {
        sealed class Part {
            data class Text(val name: String?, val contentType: String?, val text: String) : Part()
            data class File(
                val name: TemplateParam,
                val filename: TemplateParam,
                val file: TemplateParam,
            ) : Part()
        }
    }

}
