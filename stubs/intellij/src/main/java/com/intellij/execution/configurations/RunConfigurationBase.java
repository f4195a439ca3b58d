// Stand-in for IntelliJ's RunConfigurationBase: a run configuration with a name and options created from its options class.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class RunConfigurationBase implements RunConfiguration {
    private final Project project;
    private String name;
    private RunConfigurationOptions options;

    /**
     * This stub drops the factory argument; IntelliJ's RunConfigurationBase stores it and returns
     * it from getFactory.
     */
    protected RunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
        this.project = project;
        this.name = name;
    }

    protected RunConfigurationOptions getOptions() {
        if (options == null) {
            try {
                options = getOptionsClass().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return options;
    }

    protected Class<? extends RunConfigurationOptions> getOptionsClass() {
        return RunConfigurationOptions.class;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
