// Stand-in for IntelliJ's PlatformDataKeys: the platform's data keys (the common ones inherited).
package com.intellij.openapi.actionSystem;

public class PlatformDataKeys extends PlatformCoreDataKeys {
}
