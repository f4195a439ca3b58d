// Stand-in for IntelliJ's Presentation: text, icon and enabled/visible flags of an action.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class Presentation implements Cloneable {
    private String text;
    private Icon icon;
    private boolean enabled = true;
    private boolean visible = true;
    private boolean performGroup;
    private boolean popupGroup;

    public @Nullable String getText() {
        return text;
    }

    public void setText(@Nullable String text) {
        this.text = text;
    }

    public @Nullable Icon getIcon() {
        return icon;
    }

    public void setIcon(@Nullable Icon icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabledAndVisible() {
        return enabled && visible;
    }

    public void setEnabledAndVisible(boolean value) {
        enabled = value;
        visible = value;
    }

    public boolean isPerformGroup() {
        return performGroup;
    }

    public void setPerformGroup(boolean performGroup) {
        this.performGroup = performGroup;
    }

    public boolean isPopupGroup() {
        return popupGroup;
    }

    public void setPopupGroup(boolean popupGroup) {
        this.popupGroup = popupGroup;
    }

    /** The stand-in IDE shows no toolbar texts, so no property is kept. */
    public <T> void putClientProperty(@NotNull Key<T> key, @Nullable T value) {
    }

    @Override
    public @NotNull Presentation clone() {
        try {
            return (Presentation)super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
