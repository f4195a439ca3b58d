// Stand-in for IntelliJ's DefaultActionGroup: an action group with a mutable list of children.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new CopyOnWriteArrayList<>();

    public DefaultActionGroup() {
    }

    public DefaultActionGroup(@NotNull AnAction @NotNull ... actions) {
        children.addAll(List.of(actions));
    }

    public DefaultActionGroup(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
        super(text, description, icon);
    }

    /**
     * Appends an action already present a second time, where IntelliJ moves it instead; the group
     * itself is also accepted, which IntelliJ rejects.
     */
    public final void add(@NotNull AnAction action) {
        children.add(action);
    }

    public final void addAction(@NotNull AnAction action) {
        add(action);
    }

    public final void addSeparator() {
        add(Separator.getInstance());
    }

    public final void replaceAction(@NotNull AnAction oldAction, @NotNull AnAction newAction) {
        children.replaceAll(a -> a == oldAction ? newAction : a);
    }

    @Override
    public @NotNull AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
        return children.toArray(new AnAction[0]);
    }
}
