// Stand-in for IntelliJ's ActionUtil: the client property that shows an action's text in a toolbar.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.util.Key;

public final class ActionUtil {
    public static final Key<Boolean> SHOW_TEXT_IN_TOOLBAR = Key.create("SHOW_TEXT_IN_TOOLBAR");

    private ActionUtil() {
    }
}
