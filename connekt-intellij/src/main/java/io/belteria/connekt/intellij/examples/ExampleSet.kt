/*
 * Defines a set of example scripts that can install itself as scratch files into a given project.
 */
package io.belteria.connekt.intellij.examples

import com.intellij.openapi.project.Project

interface ExampleSet {

    val scratchDirName: String

    fun installScratch(project: Project)

    companion object {
        // Relative classpath paths, each a folder name followed by a .connekt.kts script.
        val CLASSPATH_EXAMPLE_PATHS = listOf(
            "Basic Examples/basic-examples.connekt.kts",
            "Advanced Examples/advanced-examples.connekt.kts",
            "Authorization Examples/authorization-examples.connekt.kts",
            "Download Upload Examples/download-upload-examples.connekt.kts",
            "SSL Certificates Examples/ssl-certificates-examples.connekt.kts",
        )
    }
}
