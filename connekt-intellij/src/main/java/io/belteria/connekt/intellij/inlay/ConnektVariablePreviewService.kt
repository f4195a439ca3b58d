/*
 * Shows a variable's text in an in-memory JSON editor tab named after the property, and reuses
 * that tab if it is already open. Tabs are found by the previewFileKey flag plus the file name,
 * which is why every preview created here carries the flag. A new preview goes to the first editor
 * window that already holds a flagged file. Otherwise it goes into a vertical split of the current
 * window, which keeps previews grouped.
 */
package io.belteria.connekt.intellij.inlay

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.testFramework.LightVirtualFile
import javax.swing.SwingConstants

internal val previewFileKey = Key.create<Boolean>("connektPreviewFile")

@Service(Service.Level.PROJECT)
class ConnektVariablePreviewService(private val project: Project) {
    companion object {
        fun getInstance(project: Project): ConnektVariablePreviewService {
            return project.service()
        }
    }

    private val editorManagerEx: FileEditorManagerEx
        get() = FileEditorManagerEx.getInstanceEx(project)

    fun showPropertyPreview(propertyName: String, text: String) {
        val editor = findPropertyEditor(propertyName)

        val existingFile = editor?.file
        if (existingFile != null) {
            // Only in-memory files get new content here. Any other flagged file is just refocused
            // with its old text.
            if (existingFile is LightVirtualFile) {
                existingFile.setContent(this, text, true)
            }

            editorManagerEx.openFile(existingFile, true)
            return
        }

        val file = LightVirtualFile(propertyFileName(propertyName), text).apply {
            putUserData(previewFileKey, true)
        }

        // allComposites covers every tab in the window, not only the selected one.
        val previewWindow = editorManagerEx.windows
            .firstOrNull { it.allComposites.any { c -> c.file.getUserData(previewFileKey) == true } }
        if (previewWindow != null) {
            editorManagerEx.openFile(file, previewWindow)
        } else {
            // When there is no current window, nothing is opened.
            editorManagerEx.currentWindow?.split(SwingConstants.VERTICAL, false, file, false)
        }
    }

    fun hidePropertyPreview(propertyName: String) {
        val editor = findPropertyEditor(propertyName)
        editor?.file?.let { editorManagerEx.closeFile(it) }
    }

    private fun propertyFileName(propertyName: String): String {
        return "$propertyName.json"
    }

    // Matching on the flag as well as the name means an ordinary file called foo.json is never
    // taken for the foo preview.
    private fun findPropertyEditor(propertyName: String): FileEditor? {
        val filename = propertyFileName(propertyName)
        return editorManagerEx.allEditors.firstOrNull {
            val file = it.file
            file?.getUserData(previewFileKey) == true && file.name == filename
        }
    }
}
