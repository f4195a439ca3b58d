// Stand-in for IntelliJ's IdeActions: ids of platform actions.
package com.intellij.openapi.actionSystem;

public interface IdeActions {
    String ACTION_EDITOR_ENTER = "EditorEnter";
}
