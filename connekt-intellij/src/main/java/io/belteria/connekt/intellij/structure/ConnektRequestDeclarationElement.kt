/*
 * Wraps a ConnektRequestDeclaration as a structure view node backed by the declaration's PSI
 * element. It builds child nodes recursively from the declaration's children, and takes the text,
 * location and icon from the declaration.
 */
package io.belteria.connekt.intellij.structure

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase
import com.intellij.psi.PsiElement
import io.belteria.connekt.intellij.script.ConnektRequestDeclaration
import javax.swing.Icon

class ConnektRequestDeclarationElement(
    private val requestDeclaration: ConnektRequestDeclaration
) : PsiTreeElementBase<PsiElement>(requestDeclaration.element) {
    override fun getChildrenBase(): Collection<StructureViewTreeElement> {
        return try {
            requestDeclaration.children.map { ConnektRequestDeclarationElement(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    override fun getPresentableText(): String? {
        return requestDeclaration.presentableText()
    }

    override fun getLocationString(): String? {
        // Use-case declarations show no location string, and other declarations show their name
        // beside the presentable text.
        if (requestDeclaration.isUseCase) {
            return null;
        }
        return requestDeclaration.name;
    }

    override fun getIcon(open: Boolean): Icon {
        return requestDeclaration.icon
    }

    override fun isSearchInLocationString(): Boolean = true
}
