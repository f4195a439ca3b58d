// Stand-in for IntelliJ's PlatformCoreDataKeys: the data key for the component of a context.
package com.intellij.openapi.actionSystem;

import java.awt.Component;

public class PlatformCoreDataKeys extends CommonDataKeys {
    public static final DataKey<Component> CONTEXT_COMPONENT = DataKey.create("contextComponent");
}
