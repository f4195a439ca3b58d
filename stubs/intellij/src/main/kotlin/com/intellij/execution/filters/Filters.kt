// Stand-in for IntelliJ's console filter API: InputFilter, ConsoleFilterProvider, ConsoleInputFilterProvider, LazyFileHyperlinkInfo.
package com.intellij.execution.filters

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.LocalFileSystem

/** Rewrites console text before it is printed: each (text, type) pair replaces the text given. */
interface InputFilter {
    fun applyFilter(text: String, contentType: ConsoleViewContentType): List<Pair<String, ConsoleViewContentType>>?
}

interface ConsoleFilterProvider {
    fun getDefaultFilters(project: Project): Array<Filter>

    companion object {
        val FILTER_PROVIDERS = ExtensionPointName<ConsoleFilterProvider>("com.intellij.consoleFilterProvider")
    }
}

interface ConsoleInputFilterProvider {
    fun getDefaultFilters(project: Project): Array<InputFilter>

    companion object {
        val INPUT_FILTER_PROVIDERS = ExtensionPointName<ConsoleInputFilterProvider>("com.intellij.consoleInputFilterProvider")
    }
}

/** A console link to a file path that is looked up when followed. */
class LazyFileHyperlinkInfo(project: Project, private val filePath: String, documentLine: Int, documentColumn: Int) : HyperlinkInfo {
    override fun navigate(project: Project) {
        LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath)?.let { FileEditorManager.getInstance(project).openFile(it, true) }
    }
}
