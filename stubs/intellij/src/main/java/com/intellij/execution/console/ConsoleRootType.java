// Stand-in for IntelliJ's ConsoleRootType: a scratch root type for console files, under "consoles/<consoleTypeId>".
package com.intellij.execution.console;

import com.intellij.ide.scratch.RootType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ConsoleRootType extends RootType {
    protected ConsoleRootType(@NotNull String consoleTypeId, @Nullable String displayName) {
        super("consoles/" + consoleTypeId, displayName);
    }

    public @NotNull String getDefaultFileExtension() {
        return "txt";
    }
}
