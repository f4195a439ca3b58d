package io.belteria.connekt.intellij.httpclient

class CompoundHttpRequestsParser {
    /**
     * Each block between lines starting with ### is parsed as one request.
     */
    fun parse(text: String): List<HttpRequest> {
        val requestParser = HttpRequestParser()
        val requestsLines = parseRequestLines(text)
        return requestsLines.map(requestParser::parseHttpRequest)
    }

    /**
     * Example: "GET /a\n\n###\n\n###\nGET /b" gives [["GET /a"], ["GET /b"]]; delimiter lines and
     * blocks of only empty lines are dropped, while leading empty lines are kept.
     */
    private fun parseRequestLines(text: String): List<List<String>> {
        if (text.isEmpty()) {
            return emptyList()
        }
        val lines = text.lines()
        val result = mutableListOf<List<String>>()
        var currentChunk = mutableListOf<String>()

        lines.forEach { line ->
            if (line.startsWith("###")) {
                // Delimiter encountered, process and reset the current chunk
                if (currentChunk.isNotEmpty()) {
                    // Trim trailing empty lines from the current chunk before adding it
                    val trimmedChunk = trimTrailingEmptyLines(currentChunk)
                    if (trimmedChunk.isNotEmpty()) { // Add only if the chunk is not empty after trimming
                        result.add(trimmedChunk)
                    }
                }
                // Start a new chunk for the next block of text
                currentChunk = mutableListOf()
            } else {
                // Add line to the current chunk
                currentChunk.add(line)
            }
        }

        // Add any remaining text if the input doesn't end with the delimiter
        if (currentChunk.isNotEmpty()) {
            val trimmedChunk = trimTrailingEmptyLines(currentChunk)
            if (trimmedChunk.isNotEmpty()) {
                result.add(trimmedChunk)
            }
        }

        return result
    }

    // Remove trailing empty lines from a line list
    private fun trimTrailingEmptyLines(lines: List<String>): List<String> {
        var lastNonEmptyIndex = lines.size - 1
        // Only exactly empty strings count, so a line holding spaces stops the trim.
        while (lastNonEmptyIndex >= 0 && lines[lastNonEmptyIndex].isEmpty()) {
            lastNonEmptyIndex--
        }

        return if (lastNonEmptyIndex < 0) {
            emptyList()
        } else {
            // The view stays valid because the chunk is replaced, never changed, after trimming.
            lines.subList(0, lastNonEmptyIndex + 1)
        }
    }
}
