package io.belteria.connekt.intellij.k2

import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryTable
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

import io.belteria.connekt.intellij.run.ConnektScriptRunUtils
import io.belteria.connekt.intellij.script.isConnektFile

import org.jetbrains.kotlin.idea.core.script.dependencies.ScriptAdditionalIdeaDependenciesProvider

/**
 * This class makes sure that the Connekt Kotlin DSL classes will be recognized
 * in Connekt scripts (connekt.kts) by the IDE.
 *
 * @see [isConnektFile]
 * @see [ConnektScriptRunUtils.connektRunnerJars]
 */
class ConnektScriptAdditionalIdeaDependenciesProvider : ScriptAdditionalIdeaDependenciesProvider() {
    override fun getRelatedModules(file: VirtualFile, project: Project): List<Module> {
        // Yields the module that contains the script, or an empty list when the file belongs to no
        // module.
        return listOfNotNull((ModuleUtil.findModuleForFile(file, project)))
    }

    override fun getRelatedLibraries(file: VirtualFile, project: Project): List<Library> {
        // Only Connekt scripts get the extra library; any other script gets none.
        return if (file.isConnektFile()) {
            val projectLibraryTable: LibraryTable = LibraryTablesRegistrar.getInstance().getLibraryTable(project)
            val tableModel: LibraryTable.ModifiableModel = projectLibraryTable.modifiableModel
            try {
                var connektScriptDependencies = ".connekt.kts definition dependencies"
                // The lookup is by name only, so a library created by an earlier call is reused as
                // is.
                val existingLib: Library? = projectLibraryTable.libraries.find {
                    it.name == connektScriptDependencies
                }
                val scriptLib = if (existingLib == null) {
                    tableModel.createLibrary(connektScriptDependencies)
                } else {
                    existingLib
                }

                // Jar roots are attached only to a freshly created library; an existing one is
                // returned without changes to its roots, and the unused table model is dropped.
                if (existingLib == null) {
                    val libraryModel = scriptLib.modifiableModel
                    val runnerJars = ConnektScriptRunUtils.connektRunnerJars
                    // With no runner jars, no library is offered at all, and both models are dropped.
                    if (runnerJars.isEmpty()) {
                        libraryModel.dispose()
                        tableModel.dispose()
                        return emptyList()
                    }
                    for (jar in runnerJars) {
                        // Passing true refreshes the VFS, so jars written since the last scan are
                        // found; jars missing from disk are skipped.
                        val jarVirtualFile = VfsUtil.findFileByIoFile(jar, true)
                        if (jarVirtualFile != null) {
                            libraryModel.addRoot(jarVirtualFile, OrderRootType.CLASSES)
                        }
                    }
                    // The roots go into the library, then the library into the project's table.
                    WriteAction.runAndWait<Throwable> {
                        libraryModel.commit()
                        tableModel.commit()
                    }
                } else {
                    tableModel.dispose()
                }
                listOf(scriptLib)
            } catch (e: Exception) {
                // Any failure yields an empty list, and pending changes to the table are dropped
                // first.
                if (tableModel.isChanged) {
                    tableModel.dispose()
                }
                emptyList()
            }
        } else {
            emptyList()
        }
    }
}
