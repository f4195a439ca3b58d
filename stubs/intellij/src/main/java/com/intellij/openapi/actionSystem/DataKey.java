// Stand-in for IntelliJ's DataKey: a typed name of data in a DataContext.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DataKey<T> {
    private final String name;

    private DataKey(String name) {
        this.name = name;
    }

    public static <T> @NotNull DataKey<T> create(@NotNull String name) {
        return new DataKey<>(name);
    }

    public @NotNull String getName() {
        return name;
    }

    public @Nullable T getData(@NotNull DataContext dataContext) {
        return dataContext.getData(this);
    }
}
