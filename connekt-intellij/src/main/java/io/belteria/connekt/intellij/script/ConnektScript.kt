/*
 * Holds a Connekt script file through a smart pointer and exposes its environment selection, which
 * is stored per virtual file in the project's ConnektScriptStateManager. Setting the selection
 * writes the state first and then publishes onEnvironmentSelected on the project message bus, so
 * listeners reading envSelection see the new value.
 */
package io.belteria.connekt.intellij.script

import com.intellij.psi.createSmartPointer
import org.jetbrains.kotlin.psi.KtFile

class ConnektScript(ktFile: KtFile) {
    private val ktFilePointer = ktFile.createSmartPointer()

    /**
     * The non-null assertion throws once the pointer can no longer find the file.
     */
    val ktFile: KtFile get() = ktFilePointer.element!!
    val project = ktFile.project

    @Deprecated("Use envSelection instead", ReplaceWith("envSelection.asSelected()?.name"))
    val environmentName: String? get() = envSelection.asSelected()?.name

    var envSelection: EnvSelection
        get() = with(connektScriptState) {
            envSelectionState.toEnvSelection()
        }

        set(value) = with(connektScriptState) {
            this.envSelectionState = value.toEnvSelectionState()
            project.messageBus.syncPublisher(ConnektScriptListener.TOPIC).onEnvironmentSelected(this@ConnektScript)
        }



    private val connektScriptState: ConnektScriptState
        get() {
            val sm = ConnektScriptStateManager.getInstance(ktFile.project)
            return sm.getScriptState(ktFile.virtualFile)
        }

}
