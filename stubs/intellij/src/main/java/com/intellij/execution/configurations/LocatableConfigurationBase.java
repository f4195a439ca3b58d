// Stand-in for IntelliJ's LocatableConfigurationBase: a configuration created from a location, with a generated name.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class LocatableConfigurationBase extends RunConfigurationBase {
    protected LocatableConfigurationBase(Project project, ConfigurationFactory factory, String name) {
        super(project, factory, name);
    }

    public String suggestedName() {
        return null;
    }

    public void setGeneratedName() {
        String suggested = suggestedName();
        if (suggested != null) setName(suggested);
    }
}
