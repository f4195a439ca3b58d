/*
 * Helpers that build JavaParameters for launching the Connekt evaluator. connektCommand sets the
 * evaluator main class, the runner jars and the program arguments. The script variant also sets
 * the JDK and the working directory before applying the caller's block.
 */
package io.belteria.connekt.intellij.cli

import com.intellij.execution.configurations.JavaParameters
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil

import io.belteria.connekt.intellij.run.ConnektScriptRunUtils
import io.belteria.connekt.intellij.run.evaluator.ConnektJdkProvider

import java.nio.file.Path

fun connektRunScriptJavaParameters(
    project: Project,
    scriptPath: Path,
    configure: JavaParameters.() -> Unit,
): JavaParameters {
    return JavaParameters {
        connektCommand {
            script(scriptPath.toAbsolutePath().toString().let { FileUtil.toSystemDependentName(it) })
        }
        jdk = ConnektJdkProvider.getInstance(project).provideJdkOrThrow()

        // The process runs in the folder that holds the script.
        workingDirectory = scriptPath.parent.toAbsolutePath().toString()

        // Runs last, so the caller can replace the JDK or working directory set above, or add more
        // arguments.
        configure()
    }
}

fun JavaParameters(init: JavaParameters.() -> Unit): JavaParameters {
    return JavaParameters().apply(init)
}

fun JavaParameters.connektCommand(connektParams: ConnektParametersBuilder.() -> Unit) {
    mainClass = "io.belteria.connekt.EvaluatorKt"

    classPath.addAllFiles(ConnektScriptRunUtils.connektRunnerJars)

    this.connektParams(connektParams)
}
