// Stand-in for IntelliJ's CreateFileFromTemplateAction: a CreateFromTemplateAction for files, and the helper that makes a file from a file template.
package com.intellij.ide.actions;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import standin.editor.FileTemplates;

import javax.swing.Icon;

public abstract class CreateFileFromTemplateAction extends CreateFromTemplateAction<PsiFile> {
    public CreateFileFromTemplateAction(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    /** Creates NAME.EXT in [dir] from the template (its ${NAME}-style variables filled in) and opens it when asked. */
    public static PsiFile createFileFromTemplate(String name, FileTemplate template, PsiDirectory dir,
                                                           String defaultTemplateProperty, boolean openFile) {
        return FileTemplates.create(name, template, dir, openFile);
    }
}
