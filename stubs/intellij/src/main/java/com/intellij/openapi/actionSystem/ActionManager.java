// Stand-in for IntelliJ's ActionManager: registered actions by id, and action toolbars.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionManager {
    public static ActionManager getInstance() {
        return ApplicationManager.getApplication().getService(ActionManager.class);
    }

    public abstract AnAction getAction(@NotNull String actionId);

    public abstract @Nullable String getId(@NotNull AnAction action);

    public abstract void registerAction(@NotNull String actionId, @NotNull AnAction action);

    public abstract @NotNull ActionToolbar createActionToolbar(@NotNull String place, @NotNull ActionGroup group, boolean horizontal);
}
