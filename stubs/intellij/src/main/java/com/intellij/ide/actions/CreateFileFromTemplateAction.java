// Stand-in for IntelliJ's CreateFileFromTemplateAction: the helper that makes a file from a file template.
package com.intellij.ide.actions;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import standin.editor.FileTemplates;

public final class CreateFileFromTemplateAction {
    private CreateFileFromTemplateAction() {
    }

    /** Creates NAME.EXT in [dir] from the template and opens it when asked. */
    public static PsiFile createFileFromTemplate(String name, FileTemplate template, PsiDirectory dir, String defaultTemplateProperty, boolean openFile) {
        return FileTemplates.create(name, template, dir, openFile);
    }
}
