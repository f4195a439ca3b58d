// Stand-in for IntelliJ's CaretListener: hears caret moves (the core's TemplateState names it).
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface CaretListener extends EventListener {
}
