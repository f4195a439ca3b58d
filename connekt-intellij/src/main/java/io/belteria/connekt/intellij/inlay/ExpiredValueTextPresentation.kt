package io.belteria.connekt.intellij.inlay

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.StaticDelegatePresentation
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics2D

/**
 * Draws the text of an expired value in [EXPIRED_VALUE_FOREGROUND] instead of the inlay's own
 * colour.
 */
internal class ExpiredValueTextPresentation(
    raw: InlayPresentation,
    private val editor: Editor,
) : StaticDelegatePresentation(raw) {

    override fun paint(g: Graphics2D, attributes: TextAttributes) {
        // The editor's inlay attributes keep their background and font; only the foreground
        // changes.
        val expiredAttributes = (editor.colorsScheme.getAttributes(DefaultLanguageHighlighterColors.INLAY_DEFAULT) ?: attributes).clone()
        expiredAttributes.foregroundColor = EXPIRED_VALUE_FOREGROUND
        super.paint(g, expiredAttributes)
    }
}
