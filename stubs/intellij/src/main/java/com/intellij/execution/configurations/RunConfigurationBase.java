// Stand-in for IntelliJ's RunConfigurationBase: a run configuration with a name and options created from its options class.
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

import javax.swing.Icon;

public abstract class RunConfigurationBase extends UserDataHolderBase implements RunConfiguration {
    private final Project project;
    private final ConfigurationFactory factory;
    private String name;
    private RunConfigurationOptions options;

    protected RunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
        this.project = project;
        this.factory = factory;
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
        Class<? extends BaseState> factoryClass = factory == null ? null : factory.getOptionsClass();
        if (factoryClass != null && RunConfigurationOptions.class.isAssignableFrom(factoryClass)) {
            return factoryClass.asSubclass(RunConfigurationOptions.class);
        }
        return RunConfigurationOptions.class;
    }

    @Override
    public ConfigurationFactory getFactory() {
        return factory;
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

    @Override
    public Icon getIcon() {
        return factory == null ? null : factory.getIcon();
    }
}
