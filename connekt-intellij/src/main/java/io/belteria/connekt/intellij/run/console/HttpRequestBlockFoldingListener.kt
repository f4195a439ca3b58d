/*
 * After the process ends, collapses the console output into fold regions: runs of header lines,
 * request bodies and whole request blocks. Each block gets a label from the HttpRequestState entry
 * at the same position, so the k-th block marker takes the k-th recorded request. Folding runs on
 * the UI thread via invokeLater. It is retried while the document holds fewer block markers than
 * there are recorded requests, because output may not yet have reached the editor.
 */
package io.belteria.connekt.intellij.run.console

import com.intellij.execution.ExecutionResult
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.util.ui.UIUtil

private val LOG = Logger.getInstance(HttpRequestBlockFoldingListener::class.java)

/**
 * A ProcessListener that collapses request blocks in the HTTP console after process termination.
 *
 * On processTerminated, it finds request block markers (REQUEST_BLOCK_MARKER) in the console editor
 * and collapses each request block (marker → next marker - 1) into a fold region
 * with a human-readable placeholder (e.g. "🟢 GET /api/users → 200")
 */
class HttpRequestBlockFoldingListener(
    private val executionResult: ExecutionResult,
    private val requestState: HttpRequestState,
) : ProcessListener {

    override fun processTerminated(event: ProcessEvent) {
        scheduleFolding()
    }

    /**
     * Tries to collapse request blocks in the console editor with retries.
     *
     * We wait until at least as many markers are found as requests were recorded in the request state.
     */
    fun scheduleFolding() {
        doScheduleFolding(0)
    }

    // Each attempt is queued separately with invokeLater, so a retry runs after other pending UI
    // events. Attempts 0 to 3 give four tries in all.
    private fun doScheduleFolding(attempt: Int) {
        ApplicationManager.getApplication().invokeLater {
            LOG.debug("Folding attempt ${attempt}, requests count ${requestState.requestInfos.size}")
            if (!tryFold() && attempt < MAX_FOLD_ATTEMPTS) {
                LOG.debug("Folding attempt $attempt failed, retrying")
                doScheduleFolding(attempt + 1)
            }
        }
    }

    // The execution console may be the ConsoleViewImpl itself or a wrapper, whose Swing component
    // tree is then searched.
    private fun findConsoleView(): ConsoleViewImpl? {
        val console = executionResult.executionConsole ?: return null
        return console as? ConsoleViewImpl
            ?: UIUtil.findComponentOfType(console.component, ConsoleViewImpl::class.java)
    }

    /**
     * Returns true if folding was successful, false if markers are incomplete and we should retry
     */
    private fun tryFold(): Boolean {
        val consoleView = findConsoleView() ?: return false
        // Pushes buffered output into the document before reading it, otherwise the most recent
        // markers would be missed.
        consoleView.flushDeferredText()

        val editor = consoleView.editor ?: return false
        val text = editor.document.text

        val markerPositions = findBlockMarkerPositions(text)
        val expectedRequests = requestState.requestInfos.size

        // If we don't have enough markers yet, return false to trigger a retry.
        if (markerPositions.size < expectedRequests) {
            LOG.debug("Found ${markerPositions.size} markers but $expectedRequests requests expected, will retry")
            return false
        }

        // Reached only when no requests are recorded either, and returning true stops the retries.
        if (markerPositions.isEmpty()) {
            LOG.debug("No markers and no expected requests, nothing to fold")
            return true  // Nothing to fold, short-circuit
        }

        // Runs the three passes as one batch of folding model changes.
        editor.foldingModel.runBatchFoldingOperation {
            foldHeaders(editor, text)
            foldBodies(editor, text)
            foldBlocks(editor, text, markerPositions)
        }
        return true
    }

    // Collects every marker offset, e.g. markers at 0 and 120 give [0, 120]. Stepping one past
    // each hit moves on without finding the same one-character marker again.
    private fun findBlockMarkerPositions(text: String): List<Int> {
        val marker = HttpConsoleConstants.REQUEST_BLOCK_MARKER
        return buildList {
            var searchStart = 0
            while (true) {
                val pos = text.indexOf(marker, searchStart)
                if (pos == -1) break
                add(pos)
                searchStart = pos + 1
            }
        }
    }

    private fun foldBlocks(editor: Editor, text: String, markerPositions: List<Int>) {
        for (k in markerPositions.indices) {
            val blockStart = markerPositions[k]
            // Each block ends just before the next marker, and the last block runs to the final
            // character. E.g. markers [0, 120] in 300 characters give ranges 0–119 and 120–299.
            val blockEnd = if (k < markerPositions.size - 1) {
                markerPositions[k + 1] - 1
            } else {
                text.length - 1
            }
            // Skips empty blocks, e.g. two adjacent markers at 5 and 6 give blockEnd 5.
            if (blockEnd <= blockStart) continue

            // Markers beyond the recorded requests still fold, with a numbered fallback label.
            val info = requestState.requestInfos.getOrNull(k)
            val placeholder = buildBlockPlaceholder(info, k)
            // addFoldRegion returns null when the region cannot be added, e.g. it overlaps another
            // region improperly. The safe call then skips collapsing it.
            editor.foldingModel.addFoldRegion(blockStart, blockEnd, placeholder)?.isExpanded = false
        }
    }

    // Groups consecutive "Name: value" lines into one fold. The label counts them and says request
    // or response, depending on whether a status line has been seen since the last block marker.
    private fun foldHeaders(editor: Editor, text: String) {
        var groupStart = -1
        var groupEnd = -1
        var count = 0
        // Stays set across flushes until the next block marker or status line
        var isResponse = false

        fun flush() {
            if (count > 0) {
                val label = if (isResponse) "[$count response headers]" else "[$count request headers]"
                editor.foldingModel.addFoldRegion(groupStart, groupEnd, label)?.isExpanded = false
            }
            groupStart = -1
            groupEnd = -1
            count = 0
        }

        var lineStart = 0
        while (lineStart <= text.length) {
            // A last line without a newline ends at text.length, so it is still scanned.
            val lineEnd = text.indexOf('\n', lineStart).takeIf { it != -1 } ?: text.length
            val line = text.substring(lineStart, lineEnd)

            if (line.contains(HttpConsoleConstants.REQUEST_BLOCK_MARKER)) {
                if (groupStart != -1) flush()
                isResponse = false
            } else if (STATUS_LINE_REGEX.containsMatchIn(line)) {
                if (groupStart != -1) flush()
                isResponse = true
            } else if (HEADER_REGEX.containsMatchIn(line)) {
                // A group spans from the start of its first header line to the end of its last,
                // leaving the final newline outside.
                if (groupStart == -1) groupStart = lineStart
                groupEnd = lineEnd
                count++
            } else if (groupStart != -1) {
                flush()
            }

            if (lineEnd >= text.length) break
            lineStart = lineEnd + 1
        }
        // Closes a group that runs to the end of the text.
        if (groupStart != -1) flush()
    }

    // Each body fold runs from a body marker to the next blank line, or to the last character if
    // there is none. E.g. a marker at 200 with "\n\n" at 260 folds 200–260.
    private fun foldBodies(editor: Editor, text: String) {
        val bodyMarker = HttpConsoleConstants.REQUEST_BODY_MARKER
        var searchStart = 0
        while (true) {
            val start = text.indexOf(bodyMarker, searchStart)
            if (start == -1) break
            val afterBlank = text.indexOf("\n\n", start + 1)
            val end = if (afterBlank != -1) afterBlank else text.length - 1
            if (end > start) {
                editor.foldingModel.addFoldRegion(start, end, "Request body")?.isExpanded = false
            }
            // Searching resumes past the fold end, so no body marker inside a folded body starts
            // another fold.
            searchStart = end + 1
        }
    }

    // A status of 0 or less leaves out the icon and the arrow. E.g. GET /api with 200 gives a
    // green icon and "GET /api → 200", while status 0 gives "GET /api".
    private fun buildBlockPlaceholder(info: RequestInfo?, index: Int): String {
        if (info == null) return "Request ${index + 1}"
        val statusPart = if (info.status > 0) " → ${info.status}" else ""
        val icon = if (info.status > 0) "${HttpMethodIcons.statusIcon(info.status)} " else ""
        return "$icon${info.method} ${info.url}$statusPart"
    }

    private companion object {
        const val MAX_FOLD_ATTEMPTS = 3

        /**
         * Header names start with a letter or digit and go on with letters, digits or hyphens,
         * then ": ", e.g. "Content-Type: ". Status lines are lines that begin with "HTTP/".
         */
        val HEADER_REGEX = Regex("""^[A-Za-z0-9][A-Za-z0-9-]*: """)
        val STATUS_LINE_REGEX = Regex("""^HTTP/""")
    }
}
