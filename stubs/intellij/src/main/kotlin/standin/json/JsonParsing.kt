// Stand-in IDE: the JSON file type, lexer, parser and parser definition behind the JSON PSI.
package standin.json

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.json.JsonLanguage
import com.intellij.json.psi.JsonFile
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.json.psi.JsonValue
import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.lexer.LexerBase
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet
import javax.swing.Icon

object JsonFileType : LanguageFileType(JsonLanguage.INSTANCE) {
    override fun getName() = "JSON"
    override fun getDescription() = "JSON"
    override fun getDefaultExtension() = "json"
    /**
     * No icon is given here, although IntelliJ's JSON file type has one.
     */
    override fun getIcon(): Icon? = null
}

object JsonTokens {
    private fun token(name: String) = IElementType(name, JsonLanguage.INSTANCE)
    val L_CURLY = token("{")
    @JvmField val R_CURLY = token("}")
    val L_BRACKET = token("[")
    val R_BRACKET = token("]")
    val COLON = token(":")
    @JvmField val COMMA = token(",")
    /**
     * Double-quoted and single-quoted strings share this one token, and true, false, null and bare
     * identifiers all lex as WORD, whereas IntelliJ's JSON lexer gives each of these its own token
     * type.
     */
    val STRING = token("STRING")
    val NUMBER = token("NUMBER")
    val WORD = token("WORD")
    val LINE_COMMENT = token("LINE_COMMENT")
    val BLOCK_COMMENT = token("BLOCK_COMMENT")

    val FILE = IFileElementType(JsonLanguage.INSTANCE)
    val OBJECT = token("OBJECT")
    val ARRAY = token("ARRAY")
    val PROPERTY = token("PROPERTY")
    val STRING_LITERAL = token("STRING_LITERAL")
    val LITERAL = token("LITERAL")
}

class JsonLexer : LexerBase() {
    private var buffer: CharSequence = ""
    private var end = 0
    private var start = 0
    private var tokenEnd = 0
    private var type: IElementType? = null

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        end = endOffset
        tokenEnd = startOffset
        advance()
    }

    override fun advance() {
        start = tokenEnd
        if (start >= end) {
            type = null
            return
        }
        val c = buffer[start]
        var i = start + 1
        fun at(k: Int) = if (k < end) buffer[k] else '\u0000'
        type = when {
            c.isWhitespace() -> {
                while (i < end && buffer[i].isWhitespace()) i++
                TokenType.WHITE_SPACE
            }
            c == '"' || c == '\'' -> {
                while (i < end && buffer[i] != c && buffer[i] != '\n') i += if (buffer[i] == '\\') 2 else 1
                i = minOf(if (at(i) == c) i + 1 else i, end)
                JsonTokens.STRING
            }
            c == '/' && at(i) == '/' -> {
                while (i < end && buffer[i] != '\n') i++
                JsonTokens.LINE_COMMENT
            }
            c == '/' && at(i) == '*' -> {
                i++
                while (i < end && !(buffer[i] == '*' && at(i + 1) == '/')) i++
                i = minOf(i + 2, end)
                JsonTokens.BLOCK_COMMENT
            }
            c == '-' || c.isDigit() -> {
                while (i < end && (buffer[i].isLetterOrDigit() || buffer[i] in ".+-")) i++
                JsonTokens.NUMBER
            }
            c.isLetter() || c == '_' || c == '$' -> {
                while (i < end && (buffer[i].isLetterOrDigit() || buffer[i] == '_' || buffer[i] == '$')) i++
                JsonTokens.WORD
            }
            else -> when (c) {
                '{' -> JsonTokens.L_CURLY
                '}' -> JsonTokens.R_CURLY
                '[' -> JsonTokens.L_BRACKET
                ']' -> JsonTokens.R_BRACKET
                ':' -> JsonTokens.COLON
                ',' -> JsonTokens.COMMA
                else -> TokenType.BAD_CHARACTER
            }
        }
        tokenEnd = i
    }

    override fun getState() = 0
    override fun getTokenType() = type
    override fun getTokenStart() = start
    override fun getTokenEnd() = tokenEnd
    override fun getBufferSequence() = buffer
    override fun getBufferEnd() = end
}

class JsonParser : PsiParser {
    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        val file = builder.mark()
        while (!builder.eof()) {
            if (!value(builder)) error(builder, "JSON value expected")
        }
        file.done(root)
        return builder.treeBuilt
    }

    private fun error(b: PsiBuilder, message: String) {
        val m = b.mark()
        b.advanceLexer()
        m.error(message)
    }

    private fun value(b: PsiBuilder): Boolean = when (b.tokenType) {
        JsonTokens.L_CURLY -> container(b, JsonTokens.OBJECT, JsonTokens.R_CURLY, ::property)
        JsonTokens.L_BRACKET -> container(b, JsonTokens.ARRAY, JsonTokens.R_BRACKET, ::value)
        JsonTokens.STRING -> literal(b, JsonTokens.STRING_LITERAL)
        JsonTokens.NUMBER, JsonTokens.WORD -> literal(b, JsonTokens.LITERAL)
        else -> false
    }

    private fun literal(b: PsiBuilder, type: IElementType): Boolean {
        val m = b.mark()
        b.advanceLexer()
        m.done(type)
        return true
    }

    private fun property(b: PsiBuilder): Boolean {
        val type = b.tokenType
        if (type != JsonTokens.STRING && type != JsonTokens.WORD && type != JsonTokens.NUMBER) return false
        val m = b.mark()
        literal(b, if (type == JsonTokens.STRING) JsonTokens.STRING_LITERAL else JsonTokens.LITERAL)
        if (b.tokenType == JsonTokens.COLON) {
            b.advanceLexer()
            if (!value(b)) b.error("JSON value expected")
        } else {
            b.error("':' expected")
        }
        m.done(JsonTokens.PROPERTY)
        return true
    }

    private fun container(b: PsiBuilder, type: IElementType, close: IElementType, item: (PsiBuilder) -> Boolean): Boolean {
        val m = b.mark()
        b.advanceLexer()
        val closers = setOf(JsonTokens.R_CURLY, JsonTokens.R_BRACKET)
        while (!b.eof() && b.tokenType != close) {
            if (!item(b)) {
                if (b.tokenType in closers) break
                error(b, "Unexpected '${b.tokenText}'")
                continue
            }
            when (b.tokenType) {
                JsonTokens.COMMA -> b.advanceLexer()
                close -> {}
                in closers -> break
                else -> b.error("',' or '${close}' expected")
            }
        }
        if (b.tokenType == close) b.advanceLexer() else b.error("'$close' expected")
        m.done(type)
        return true
    }
}

class JsonParserDefinition : ParserDefinition {
    override fun createLexer(project: Project?) = JsonLexer()
    override fun createParser(project: Project?) = JsonParser()
    override fun getFileNodeType() = JsonTokens.FILE
    override fun getCommentTokens() = TokenSet.create(JsonTokens.LINE_COMMENT, JsonTokens.BLOCK_COMMENT)
    override fun getStringLiteralElements() = TokenSet.create(JsonTokens.STRING)
    override fun createFile(viewProvider: FileViewProvider) = JsonFile(viewProvider)

    override fun createElement(node: ASTNode): PsiElement = when (node.elementType) {
        JsonTokens.OBJECT -> JsonObject(node)
        JsonTokens.PROPERTY -> JsonProperty(node)
        JsonTokens.STRING_LITERAL -> JsonStringLiteral(node)
        // Arrays and non-string literals become plain JsonValue nodes here, whereas IntelliJ's
        // JSON PSI has separate classes for arrays, numbers, booleans, null and references.
        JsonTokens.ARRAY, JsonTokens.LITERAL -> JsonValue(node)
        else -> ASTWrapperPsiElement(node)
    }
}
