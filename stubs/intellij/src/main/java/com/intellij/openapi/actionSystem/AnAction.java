// Stand-in for IntelliJ's AnAction: an action with a template presentation, updated and performed by the stand-in IDE.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();

    public AnAction() {
    }

    public AnAction(@Nullable Icon icon) {
        this(null, null, icon);
    }

    public AnAction(@Nullable String text) {
        this(text, null, null);
    }

    /**
     * The description is dropped here, unlike IntelliJ, whose AnAction keeps it in the template
     * presentation.
     */
    public AnAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setIcon(icon);
    }

    public final @NotNull Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    public void update(@NotNull AnActionEvent e) {
    }

    public abstract void actionPerformed(@NotNull AnActionEvent e);
}
