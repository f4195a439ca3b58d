/*
 * A ConnektArtifactsProvider whose runner jar list is always empty.
 */
package io.belteria.connekt.intellij.script

import java.io.File

class NoopConnektArtifactsProvider : ConnektArtifactsProvider {
    override val connektRunnerJars: List<File> = emptyList()
}
