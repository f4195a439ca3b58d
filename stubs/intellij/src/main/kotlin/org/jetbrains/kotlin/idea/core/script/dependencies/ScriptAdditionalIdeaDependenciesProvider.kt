// Stand-in for the Kotlin plugin's ScriptAdditionalIdeaDependenciesProvider extension: modules and libraries a script depends on.
package org.jetbrains.kotlin.idea.core.script.dependencies

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile

abstract class ScriptAdditionalIdeaDependenciesProvider {
    abstract fun getRelatedModules(file: VirtualFile, project: Project): List<Module>

    abstract fun getRelatedLibraries(file: VirtualFile, project: Project): List<Library>

    companion object {
        val EP_NAME = ExtensionPointName<ScriptAdditionalIdeaDependenciesProvider>("org.jetbrains.kotlin.scriptAdditionalIdeaDependenciesProvider")
    }
}
