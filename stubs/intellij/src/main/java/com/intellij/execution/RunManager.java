// Stand-in for IntelliJ's RunManager: the project's run configurations and the selected one.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;

import java.util.List;

public abstract class RunManager {
    public static RunManager getInstance(Project project) {
        return project.getService(RunManager.class);
    }

    public abstract RunnerAndConfigurationSettings createConfiguration(String name, ConfigurationFactory factory);

    public abstract void addConfiguration(RunnerAndConfigurationSettings settings);

    public abstract List<RunnerAndConfigurationSettings> getAllSettings();

    public abstract RunnerAndConfigurationSettings getSelectedConfiguration();

    public abstract void setSelectedConfiguration(RunnerAndConfigurationSettings settings);

    public abstract RunnerAndConfigurationSettings findConfigurationByName(String name);

    public abstract void setTemporaryConfiguration(RunnerAndConfigurationSettings settings);
}
