// Stand-in for IntelliJ's AnActionEvent: the data context, place, presentation and input event of one update or perform.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.event.InputEvent;

public class AnActionEvent {
    private final InputEvent inputEvent;
    private final DataContext dataContext;
    private final String place;
    private final Presentation presentation;

    public AnActionEvent(@Nullable InputEvent inputEvent, @NotNull DataContext dataContext, @NotNull String place, @NotNull Presentation presentation) {
        this.inputEvent = inputEvent;
        this.dataContext = dataContext;
        this.place = place;
        this.presentation = presentation;
    }

    public @Nullable Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }

    public <T> @Nullable T getData(@NotNull DataKey<T> key) {
        return dataContext.getData(key);
    }

    public @NotNull DataContext getDataContext() {
        return dataContext;
    }

    public @NotNull String getPlace() {
        return place;
    }

    public @NotNull Presentation getPresentation() {
        return presentation;
    }

    public @Nullable InputEvent getInputEvent() {
        return inputEvent;
    }

    /** Popup menus (places ending in "Popup") are context menus. */
    public boolean isFromContextMenu() {
        return place.endsWith("Popup");
    }
}
