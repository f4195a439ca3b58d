// Stand-in for IntelliJ's EditorFactory: creates and releases editors and lists them.
package com.intellij.openapi.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.stream.Stream

abstract class EditorFactory {
    abstract val allEditors: Array<Editor>

    abstract fun createEditor(document: Document, project: Project?, viewer: Boolean): Editor

    abstract fun releaseEditor(editor: Editor)

    fun createEditor(document: Document, project: Project?): Editor = createEditor(document, project, false)

    fun createViewer(document: Document, project: Project?): Editor = createEditor(document, project, true)

    fun editors(document: Document): Stream<Editor> = allEditors.filter { it.document == document }.stream()

    companion object {
        @JvmStatic
        fun getInstance(): EditorFactory = ApplicationManager.getApplication().getService(EditorFactory::class.java)
    }
}
