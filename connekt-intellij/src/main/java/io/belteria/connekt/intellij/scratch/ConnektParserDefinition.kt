/*
 * Parses Connekt files exactly as plain text, reusing the platform's plain-text parser definition.
 */
package io.belteria.connekt.intellij.scratch

import com.intellij.openapi.fileTypes.PlainTextParserDefinition

class ConnektParserDefinition: PlainTextParserDefinition()
