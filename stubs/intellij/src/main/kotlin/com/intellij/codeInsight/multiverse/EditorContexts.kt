// Stand-in for IntelliJ's EditorContextManager, EditorSelectedContexts and SingleEditorContext, which the core's OpenFileDescriptor refers to.
package com.intellij.codeInsight.multiverse

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

interface EditorSelectedContexts

class SingleEditorContext(context: CodeInsightContext) : EditorSelectedContexts

interface EditorContextManager {
    fun setEditorContext(editor: Editor, contexts: EditorSelectedContexts)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): EditorContextManager = project.getService(EditorContextManager::class.java)
    }
}
