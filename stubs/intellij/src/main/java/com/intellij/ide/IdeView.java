// Stand-in for IntelliJ's IdeView: the directories a view (the project view) offers for new files.
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;

public interface IdeView {
    PsiDirectory [] getDirectories();

    PsiDirectory getOrChooseDirectory();
}
