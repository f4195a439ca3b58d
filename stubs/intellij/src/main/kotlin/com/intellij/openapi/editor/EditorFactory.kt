// Stand-in for IntelliJ's EditorFactory: creates and releases editors and lists those of a document.
package com.intellij.openapi.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.stream.Stream

abstract class EditorFactory {
    abstract fun createViewer(document: Document, project: Project?): Editor

    abstract fun releaseEditor(editor: Editor)

    abstract fun editors(document: Document): Stream<Editor>

    companion object {
        @JvmStatic
        fun getInstance(): EditorFactory = ApplicationManager.getApplication().getService(EditorFactory::class.java)
    }
}
