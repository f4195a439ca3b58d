// Stand-in for IntelliJ's IdeView: the directories a view (the project view) offers for new files.
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

public interface IdeView {
    default void selectElement(PsiElement element) {
    }

    PsiDirectory [] getDirectories();

    PsiDirectory getOrChooseDirectory();
}
