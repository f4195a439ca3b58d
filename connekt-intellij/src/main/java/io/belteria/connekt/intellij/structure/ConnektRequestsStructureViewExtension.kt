/*
 * Hooks into the structure view of Kotlin files but adds no nodes of its own, so
 * getCurrentEditorElement and getChildren return nothing. All the work happens in filterChildren,
 * which rewrites the base child list. It does this only when some node belongs to a file that
 * converts to a Connekt script. Each node is then unwrapped through a script initializer or a
 * property delegate down to a call expression. A call that maps to a request declaration is
 * replaced in place by a ConnektRequestDeclarationElement, and any other node stays unchanged.
 */
package io.belteria.connekt.intellij.structure

import com.intellij.ide.structureView.StructureViewExtension
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbService
import com.intellij.psi.PsiElement
import io.belteria.connekt.intellij.script.toConnektRequestDeclaration
import io.belteria.connekt.intellij.script.toConnektScript
import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtScriptInitializer

/**
 * Replaces the top-level nodes of a Connekt script's structure view with request declaration nodes.
 */
class ConnektRequestsStructureViewExtension : StructureViewExtension {
    override fun getType(): Class<KtFile> {
        return KtFile::class.java
    }

    @Suppress("UnstableApiUsage")
    override fun getCurrentEditorElement(editor: Editor?, parent: PsiElement?): Any? {
        return null
    }

    override fun getChildren(parent: PsiElement): Array<StructureViewTreeElement> {
        return emptyArray()
    }

    override fun filterChildren(
        baseChildren: MutableCollection<StructureViewTreeElement>,
        extensionChildren: List<StructureViewTreeElement>
    ) {
        if (!isConnektScriptStructure(baseChildren)) {
            return
        }

        // The mapped list is built before clearing because it is read from baseChildren, and this
        // keeps the original node order.
        val newChildren = baseChildren.map { getSubstitutingNode(it) ?: it }

        // The caller owns this mutable collection, so it is cleared and refilled instead of being
        // replaced.
        baseChildren.clear()
        newChildren.forEach { baseChildren.add(it) }
    }

    /**
     * Returns true as soon as any node belongs to a file recognised as a Connekt script, and nodes
     * whose value is not a PsiElement are skipped.
     */
    private fun isConnektScriptStructure(structureChildren: Collection<StructureViewTreeElement>) =
        structureChildren
            .asSequence()
            .map(StructureViewTreeElement::getValue)
            .filterIsInstance<PsiElement>()
            .mapNotNull(PsiElement::getContainingFile)
            .any { it.toConnektScript() != null }

    private fun getSubstitutingNode(node: StructureViewTreeElement): StructureViewTreeElement? {
        val element = node.value
        if (element !is KtElement) return null

        val project = element.project
        // In dumb mode no substitution is attempted and the original node is kept.
        if (DumbService.isDumb(project)) {
            return null
        }

        // An initializer with zero or several children gives null, so its node stays as it is.
        val finalElement = when (element) {
            is KtScriptInitializer -> element.children.singleOrNull()
            is KtProperty -> element.delegate?.expression // request used as a property delegate
            else -> element
        }

        // For example, an initializer holding `a(x) then y` unwraps to the binary expression, and
        // its left side `a(x)` becomes the candidate call.
        val expression = when (finalElement) {
            is KtCallExpression -> finalElement
            is KtBinaryExpression -> finalElement.left as? KtCallExpression // call on the left side of an infix expression
            is KtDotQualifiedExpression -> finalElement.receiverExpression as? KtCallExpression // call used as the receiver of a chained call
            else -> null
        }

        if (expression != null) {
            // A null result means the call is not a request, so the node falls through and is
            // kept.
            val declaration = expression.toConnektRequestDeclaration()
            if (declaration != null) {
                return ConnektRequestDeclarationElement(declaration)
            }
        }

        return null
    }
}
