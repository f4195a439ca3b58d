package io.belteria.connekt.intellij.run.console

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.Filter.Result
import com.intellij.execution.filters.Filter.ResultItem
import com.intellij.execution.filters.LazyFileHyperlinkInfo
import com.intellij.openapi.project.Project

/**
 * A Filter that detects file paths in HTTP response output and makes them clickable hyperlinks
 * that open the files in the IntelliJ editor.
 *
 * This filter looks for lines following messages like "Response file saved." and converts
 * the file paths to clickable links that open the file in a new editor tab.
 */
class HttpConsoleFileLinkFilter(private val project: Project) : Filter {

    /**
     * The filter is stateful: it must see lines in console order, because a path is recognised
     * only by the line before it.
     */
    private var prevLine: String? = null

    override fun applyFilter(line: String, entireLength: Int): Result? {
        val result = processFileLine(line, entireLength)
        prevLine = line
        return result
    }

    private fun processFileLine(line: String, entireLength: Int): Result? {
        val prevLineForMatch = prevLine
            ?.replace(HttpConsoleConstants.REQUEST_BODY_MARKER, "")
            ?.replace(HttpConsoleConstants.REQUEST_BLOCK_MARKER, "")
        // Only the line right after a saved-file message is treated as a path.
        if (prevLineForMatch != HttpConsoleConstants.RESPONSE_FILE_SAVED_MESSAGE
            && prevLineForMatch != HttpConsoleConstants.REQUEST_FILE_SAVED_MESSAGE
        ) return null

        // entireLength ends just past this line, so this is the line's start offset in the console
        // text.
        var filepathStartOffset = entireLength - line.length

        // Check if line starts with file path marker
        if (!line.startsWith(HttpConsoleConstants.FILE_PATH_MARKER)) return null

        // Remove marker and optional file:// prefix
        var filePath = line.drop(2)
        // The counts dropped here must stay equal to the lengths of FILE_PATH_MARKER and
        // FILE_PROTOCOL_PREFIX.
        filepathStartOffset += 2
        if (filePath.startsWith(HttpConsoleConstants.FILE_PROTOCOL_PREFIX)) {
            filePath = filePath.drop(7) // "file://".length = 7
            filepathStartOffset += 7
        }
        // Removes the trailing newline and spaces so the path resolves to a file.
        filePath = filePath.trimEnd()

        // Create file hyperlink
        val responseFileHyperlinkInfo = LazyFileHyperlinkInfo(project, filePath, 0, 0)

        return Result(
            listOf(
                RevealFileInlay(entireLength, filePath),
                ResultItem(filepathStartOffset, entireLength - 1, responseFileHyperlinkInfo)
            )
        )
    }
}
