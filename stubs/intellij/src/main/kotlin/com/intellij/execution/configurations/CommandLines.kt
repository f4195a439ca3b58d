// Stand-in for IntelliJ's command lines: ParametersList, CompositeParameterTargetedValue, GeneralCommandLine, JavaParameters, JavaCommandLineState.
package com.intellij.execution.configurations

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.PathsList
import com.intellij.util.execution.ParametersListUtil
import java.io.File
import java.io.IOException

class ParametersList {
    val list = ArrayList<String>()

    fun add(parameter: String) = addAll(parameter)
    fun add(name: String, value: String) = addAll(name, value)
    fun add(parameter: CompositeParameterTargetedValue) = add(parameter.localValue)
    fun addAll(vararg values: String) {
        list += values
    }
}

/** A parameter of literal and path parts (a remote target would map the paths; here they stay local). */
class CompositeParameterTargetedValue {
    private val value = StringBuilder()
    val localValue: String get() = value.toString()

    fun addLocalPart(part: String) = apply { value.append(part) }
    fun addPathPart(path: String) = apply { value.append(path) }
}

class GeneralCommandLine(private val command: List<String>, private val workDirectory: File?) {
    val commandLineString: String get() = ParametersListUtil.join(command)

    @Throws(ExecutionException::class)
    fun createProcess(): Process = try {
        ProcessBuilder(command).directory(workDirectory).start()
    } catch (e: IOException) {
        throw ExecutionException("Cannot run program \"${command[0]}\": ${e.message}", e)
    }
}

/** A JDK, class path, main class and parameters: `java <vm params> -cp <class path> <main class> <program params>`. */
class JavaParameters {
    var jdk: Sdk? = null
    var mainClass: String? = null
    var workingDirectory: String? = null
    val classPath = PathsList()
    val vmParametersList = ParametersList()
    val programParametersList = ParametersList()

    fun toCommandLine(): GeneralCommandLine {
        val encoding = listOf("-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8", "-Dsun.stderr.encoding=UTF-8")
        val classPathArgs = if (classPath.isEmpty) emptyList() else listOf("-cp", classPath.pathsString)
        // A missing JDK or main class fails here with a NullPointerException; IntelliJ reports
        // such a missing JDK or main class as a CantRunException.
        val command = listOf(File(jdk!!.homePath, "bin/java").path) + vmParametersList.list + encoding + classPathArgs + mainClass!! +
            programParametersList.list
        return GeneralCommandLine(command, workingDirectory?.let(::File))
    }
}

/** Runs the java command line of the JavaParameters it creates once, in a console. */
abstract class JavaCommandLineState protected constructor(val environment: ExecutionEnvironment) : RunProfileState {
    private var parameters: JavaParameters? = null

    @Throws(ExecutionException::class)
    protected abstract fun createJavaParameters(): JavaParameters

    val javaParameters: JavaParameters
        @Throws(ExecutionException::class) get() = parameters ?: createJavaParameters().also { parameters = it }

    @Throws(ExecutionException::class)
    override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
        val handler = OSProcessHandler(javaParameters.toCommandLine())
        handler.addProcessListener(object : ProcessListener {
            override fun processTerminated(event: ProcessEvent) =
                handler.notifyTextAvailable("\nProcess finished with exit code ${event.exitCode}\n", ProcessOutputTypes.SYSTEM)
        })
        return DefaultExecutionResult(ConsoleViewImpl(environment.project).apply { attachToProcess(handler) }, handler)
    }
}
