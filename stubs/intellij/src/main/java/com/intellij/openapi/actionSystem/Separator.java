// Stand-in for IntelliJ's Separator: a separator line, optionally titled, between actions of a group.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Separator extends AnAction {
    private static final Separator INSTANCE = new Separator(null);

    public Separator(@Nullable String text) {
        super(text);
    }

    public static @NotNull Separator getInstance() {
        return INSTANCE;
    }

    public @Nullable String getText() {
        return getTemplatePresentation().getText();
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }
}
