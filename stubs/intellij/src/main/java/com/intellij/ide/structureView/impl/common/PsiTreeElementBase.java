// Stand-in for IntelliJ's PsiTreeElementBase: a structure-view node for a PSI element; its children are the base ones merged with the structure-view extensions'.
package com.intellij.ide.structureView.impl.common;

import com.intellij.ide.structureView.StructureViewExtension;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class PsiTreeElementBase<T extends PsiElement> implements StructureViewTreeElement, ItemPresentation {
    private final T myElement;

    protected PsiTreeElementBase(T psiElement) {
        myElement = psiElement;
    }

    public final T getElement() {
        return myElement != null && myElement.isValid() ? myElement : null;
    }

    @Override
    public Object getValue() {
        return getElement();
    }

    @Override
    public ItemPresentation getPresentation() {
        return this;
    }

    /**
     * Always null here, unlike IntelliJ, which returns the valid element's own icon.
     */
    @Override
    public Icon getIcon(boolean open) {
        return null;
    }

    public boolean isSearchInLocationString() {
        return false;
    }

    public abstract Collection<StructureViewTreeElement> getChildrenBase();

    @Override
    public StructureViewTreeElement [] getChildren() {
        T element = getElement();
        if (element == null) return EMPTY_ARRAY;
        // Base children are taken as given, unlike IntelliJ, which first groups them into custom
        // regions.
        List<StructureViewTreeElement> base = new ArrayList<>(getChildrenBase());
        List<StructureViewTreeElement> extra = new ArrayList<>();
        List<StructureViewExtension> extensions = StructureViewExtension.EXTENSION_POINT_NAME.getExtensionList().stream()
            .filter(e -> e.getType().isInstance(element)).toList();
        for (StructureViewExtension e : extensions) extra.addAll(List.of(e.getChildren(element)));
        for (StructureViewExtension e : extensions) e.filterChildren(base, extra);
        base.addAll(extra);
        return base.toArray(EMPTY_ARRAY);
    }
}
