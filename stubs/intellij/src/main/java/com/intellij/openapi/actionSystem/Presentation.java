// Stand-in for IntelliJ's Presentation: text, description, icon, enabled/visible flags and client properties of an action.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.HashMap;
import java.util.Map;

public final class Presentation implements Cloneable {
    private String text;
    private String description;
    private Icon icon;
    private boolean enabled = true;
    private boolean visible = true;
    private boolean performGroup;
    private boolean popupGroup;
    private Map<Key<?>, Object> properties = new HashMap<>();

    public @Nullable String getText() {
        return text;
    }

    public void setText(@Nullable String text) {
        this.text = text;
    }

    public @Nullable String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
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

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getClientProperty(@NotNull Key<T> key) {
        return (T)properties.get(key);
    }

    public <T> void putClientProperty(@NotNull Key<T> key, @Nullable T value) {
        properties.put(key, value);
    }

    @Override
    public @NotNull Presentation clone() {
        try {
            Presentation copy = (Presentation)super.clone();
            copy.properties = new HashMap<>(properties);
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
