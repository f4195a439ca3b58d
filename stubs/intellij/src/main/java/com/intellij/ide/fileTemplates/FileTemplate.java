// Stand-in for IntelliJ's FileTemplate: a named text template with the extension of the files it makes.
package com.intellij.ide.fileTemplates;

public interface FileTemplate {
    String getText();

    String getExtension();
}
