// Stand-in for IntelliJ's RunConfiguration: a named, checkable, editable run profile of a project.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

public interface RunConfiguration extends RunProfile {
    Project getProject();

    void setName(String name);

    SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

    default void checkConfiguration() throws RuntimeConfigurationException {
    }
}
