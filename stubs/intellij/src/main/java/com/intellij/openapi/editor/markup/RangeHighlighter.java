// Stand-in for IntelliJ's RangeHighlighter: a highlighted range of a document (the core's TemplateState names it).
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;

public interface RangeHighlighter extends RangeMarker {
}
