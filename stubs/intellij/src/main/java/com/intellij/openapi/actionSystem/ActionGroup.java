// Stand-in for IntelliJ's ActionGroup: an action holding child actions, shown inline or as a popup.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class ActionGroup extends AnAction {
    public ActionGroup() {
    }

    public ActionGroup(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
        super(text, description, icon);
    }

    public boolean isPopup() {
        return getTemplatePresentation().isPopupGroup();
    }

    public void setPopup(boolean popup) {
        getTemplatePresentation().setPopupGroup(popup);
    }

    public abstract @NotNull AnAction @NotNull [] getChildren(@Nullable AnActionEvent e);

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }
}
