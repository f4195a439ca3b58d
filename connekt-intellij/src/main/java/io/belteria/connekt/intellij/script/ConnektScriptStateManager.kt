/*
 * Project-level persisted service that keeps one ConnektScriptState per script file in a list,
 * stored under the name "ConnektScriptState" and matched by VirtualFile URL. A lookup for a file
 * with no entry creates one, so every file that is asked about gets a stored record.
 */
package io.belteria.connekt.intellij.script

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
@State(name = "ConnektScriptState")
class ConnektScriptStateManager : SimplePersistentStateComponent<ConnektScriptStateManager.MyState>(MyState()) {
    fun getScriptState(virtualFile: VirtualFile): ConnektScriptState {
        return getOrCreateScriptState(virtualFile)
    }

    /**
     * This is a linear scan by URL: the first call for a file appends a new state with that URL,
     * and later calls return the same object. Changes to that object therefore land in the
     * persisted list.
     */
    private fun getOrCreateScriptState(virtualFile: VirtualFile): ConnektScriptState {
        val url = virtualFile.url
        return state.scriptFileState.firstOrNull { scriptState -> scriptState.fileUrl == url } ?: let {
            ConnektScriptState().also {
                it.fileUrl = url
                state.scriptFileState.add(it)
            }
        }
    }

    class MyState : BaseState() {
        var scriptFileState by list<ConnektScriptState>()
    }

    companion object {
        fun getInstance(project: Project): ConnektScriptStateManager {
            return project.service()
        }
    }
}
