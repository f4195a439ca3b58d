package io.belteria.connekt.intellij.run.console

/**
 * Constants used by HTTP console filters to detect and process file links.
 */
object HttpConsoleConstants {
    /**
     * Private-use marker characters used to group output chunks by request.
     */
    const val REQUEST_BLOCK_MARKER = "\ue000"
    /**
     * Marks where a request body starts; folding hides it up to the next blank line. The file-link
     * filter strips both markers before comparing lines.
     */
    const val REQUEST_BODY_MARKER = "\ue001"

    /**
     * Pattern to identify response file output in the console.
     */
    const val RESPONSE_FILE_SAVED_MESSAGE = "Response file saved.\n"

    /**
     * Pattern to identify request file output in the console.
     */
    const val REQUEST_FILE_SAVED_MESSAGE = "Request file saved.\n"

    /**
     * Marker that precedes a file path in console output (e.g., "> /path/to/file").
     */
    const val FILE_PATH_MARKER = "> "

    /**
     * Protocol prefix for file paths in output messages.
     */
    const val FILE_PROTOCOL_PREFIX = "file://"
}
