package io.belteria.connekt.intellij.script

import java.io.File

/**
 * Lists the jars of the Connekt runner folder, which the connekt.runner.dir system property names.
 */
class FolderConnektArtifactsProvider : ConnektArtifactsProvider {
    override val connektRunnerJars: List<File>
        get() {
            val folder = System.getProperty(RUNNER_DIR_PROPERTY)?.let(::File) ?: return emptyList()
            // Sorted, so the classpath is the same on every call.
            return folder.listFiles { file -> file.isFile && file.name.endsWith(".jar") }
                ?.sortedBy { it.name }
                .orEmpty()
        }

    companion object {
        const val RUNNER_DIR_PROPERTY = "connekt.runner.dir"
    }
}
