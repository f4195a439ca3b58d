/*
 * Decides whether a live template may expand at the caret by checking that the caret sits on a
 * top-level statement of a Kotlin script. The public isInContext rejects non-Kotlin text,
 * whitespace, comments, package and import directives, and identifiers under a qualified
 * expression's selector. It then hands the element to the private isInContext, which checks the
 * tree shape above it.
 */
package io.belteria.connekt.intellij.template

import com.intellij.codeInsight.template.TemplateActionContext
import com.intellij.codeInsight.template.TemplateContextType
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.PsiUtilCore
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtImportDirective
import org.jetbrains.kotlin.psi.KtPackageDirective
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.KtReferenceExpression
import org.jetbrains.kotlin.psi.KtScript
import org.jetbrains.kotlin.psi.KtScriptInitializer

class ConnektScriptTopLevelTemplateContextType : TemplateContextType("Connekt script top level") {
    override fun isInContext(templateActionContext: TemplateActionContext): Boolean {
        val file = templateActionContext.file
        val offset = templateActionContext.startOffset

        if (!PsiUtilCore.getLanguageAtOffset(file, offset).isKindOf(KotlinLanguage.INSTANCE)) {
            return false
        }

        // Falls back to offset - 1 so a caret at the end of the file or right after a token still
        // finds the token before it; finding nothing at either offset means no context.
        val at = file.findElementAt(offset)
            ?: file.findElementAt(offset - 1)
            ?: return false

        if (at is PsiWhiteSpace) {
            return false
        }

        // The non-strict lookup also matches when the element itself is a comment; every comment
        // is routed to isCommentInContext, which returns false.
        if (PsiTreeUtil.getParentOfType(at, PsiComment::class.java, /* strict = */false) != null) {
            return isCommentInContext()
        }

        if (PsiTreeUtil.getParentOfType(
            at,
            KtPackageDirective::class.java
        ) != null || PsiTreeUtil.getParentOfType(at, KtImportDirective::class.java) != null
        ) {
            return false
        }

        if (at is LeafPsiElement && at.elementType === KtTokens.IDENTIFIER) {
            val ktReferenceExpression = at.parent as? KtReferenceExpression
            if (ktReferenceExpression != null) {
                val parentOfParent = ktReferenceExpression.parent
                val qualifiedExpression =
                    PsiTreeUtil.getParentOfType(at, KtQualifiedExpression::class.java)
                // identifiers in the selector of a qualified expression are not top level
                if (qualifiedExpression != null && qualifiedExpression.selectorExpression === parentOfParent) {
                    return false
                }
            }
        }

        return isInContext(at)
    }

    private fun isInContext(element: PsiElement): Boolean {
        // The element's grandparent must be a script initializer, so a bare name `foo` written as
        // a statement passes (identifier, reference, initializer), but `foo()` does not, because
        // its grandparent is the call.
        val scriptInitializer = element.parent?.parent as? KtScriptInitializer
            ?: return false

        // get to the enclosing script
        val script = (scriptInitializer.parent as? KtBlockExpression)?.parent as? KtScript
            ?: return false

        return true
    }

    private fun isCommentInContext(): Boolean = false
}
