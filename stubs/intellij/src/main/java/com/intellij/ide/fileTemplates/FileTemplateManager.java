// Stand-in for IntelliJ's FileTemplateManager: the internal file templates that `internalFileTemplate` names, read from fileTemplates/internal/NAME[.EXT].ft.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import standin.editor.FileTemplates;
import standin.editor.InternalFileTemplateBean;

public class FileTemplateManager {
    private static final ExtensionPointName<InternalFileTemplateBean> EP = new ExtensionPointName<>("com.intellij.internalFileTemplate");

    public static FileTemplateManager getInstance(Project project) {
        return project.getService(FileTemplateManager.class);
    }

    public FileTemplate getInternalTemplate(String templateName) {
        if (EP.getExtensionList().stream().noneMatch(b -> b.name.equals(templateName))) {
            throw new IllegalStateException("no internal file template " + templateName + " is registered");
        }
        return FileTemplates.load(templateName);
    }
}
