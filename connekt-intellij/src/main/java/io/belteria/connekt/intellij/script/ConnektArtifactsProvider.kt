package io.belteria.connekt.intellij.script

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import java.io.File

/**
 * Provides path to artifacts to be used by Connekt script.
 */
interface ConnektArtifactsProvider {
    val connektRunnerJars: List<File>

    companion object {
        // Application-level service; returns whichever implementation is registered for this
        // interface.
        val instance: ConnektArtifactsProvider
            get() = ApplicationManager.getApplication().service<ConnektArtifactsProvider>()
    }
}
