// Stand-in for IntelliJ's CreateFromTemplateAction: a New action that asks a name in its dialog and creates an element from a template in the chosen directory.
package com.intellij.ide.actions;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;

public abstract class CreateFromTemplateAction<T extends PsiElement> extends AnAction {
    public CreateFromTemplateAction(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    @Override
    public final void actionPerformed(AnActionEvent e) {
        Project project = e.getProject();
        IdeView view = e.getData(LangDataKeys.IDE_VIEW);
        if (project == null || view == null) return;
        PsiDirectory dir = getDirectory(project, view);
        if (dir == null) return;
        CreateFileFromTemplateDialog.Builder builder = CreateFileFromTemplateDialog.createDialog(project);
        buildDialog(project, dir, builder);
        // This stub drops the element that show returns, while IntelliJ's CreateFromTemplateAction
        // selects the created element in the view.
        builder.show(new CreateFileFromTemplateDialog.FileCreator<T>() {
            @Override
            public T createFile(String name, String templateName) {
                return CreateFromTemplateAction.this.createFile(name, templateName, dir);
            }

            @Override
            public String getActionName(String name, String templateName) {
                return CreateFromTemplateAction.this.getActionName(dir, name, templateName);
            }
        });
    }

    protected PsiDirectory getDirectory(Project project, IdeView view) {
        return view.getOrChooseDirectory();
    }

    protected abstract T createFile(String name, String templateName, PsiDirectory dir);

    protected abstract void buildDialog(Project project, PsiDirectory directory,
                                        CreateFileFromTemplateDialog.Builder builder);

    protected abstract String getActionName(PsiDirectory directory, String newName, String templateName);
}
