// Stand-in for IntelliJ's CreateFileFromTemplateDialog: the headless New File dialog, which takes the name from the next queued answer.
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import standin.editor.NewFileDialog;

import javax.swing.Icon;

public final class CreateFileFromTemplateDialog {
    private CreateFileFromTemplateDialog() {
    }

    public static Builder createDialog(Project project) {
        return new NewFileDialog(project);
    }

    public interface Builder {
        Builder setTitle(String title);

        Builder addKind(String kind, Icon icon, String templateName);

        <T extends PsiElement> T show(FileCreator<T> creator);
    }

    public interface FileCreator<T> {
        T createFile(String name, String templateName);

        String getActionName(String name, String templateName);
    }
}
