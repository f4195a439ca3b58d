// Stand-in for IntelliJ's ActionToolbar: a component showing the actions of a group for a target component.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public interface ActionToolbar {
    @NotNull JComponent getComponent();

    @Nullable JComponent getTargetComponent();

    void setTargetComponent(@Nullable JComponent component);

    @NotNull ActionGroup getActionGroup();

    @NotNull String getPlace();
}
