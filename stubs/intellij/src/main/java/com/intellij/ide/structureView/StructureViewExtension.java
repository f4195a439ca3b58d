// Stand-in for IntelliJ's StructureViewExtension: adds structure-view children to elements of a type, and may edit the base children.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.List;

public interface StructureViewExtension {
    ExtensionPointName<StructureViewExtension> EXTENSION_POINT_NAME = new ExtensionPointName<>("com.intellij.lang.structureViewExtension");

    Class<? extends PsiElement> getType();

    StructureViewTreeElement[] getChildren(PsiElement parent);

    default void filterChildren(Collection<StructureViewTreeElement> baseChildren, List<StructureViewTreeElement> extensionChildren) {
    }

    Object getCurrentEditorElement(Editor editor, PsiElement parent);
}
