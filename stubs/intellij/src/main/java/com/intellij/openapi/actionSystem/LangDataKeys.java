// Stand-in for IntelliJ's LangDataKeys: language-level data keys such as the project view's IdeView.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.IdeView;

public class LangDataKeys extends PlatformCoreDataKeys {
    public static final DataKey<IdeView> IDE_VIEW = DataKey.create("IDEView");
}
