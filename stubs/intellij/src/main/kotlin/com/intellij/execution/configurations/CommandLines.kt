// Stand-in for IntelliJ's command lines: ParametersList, CompositeParameterTargetedValue, GeneralCommandLine, JavaParameters, CommandLineState, JavaCommandLineState.
package com.intellij.execution.configurations

import com.intellij.execution.CantRunException
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.PathsList
import com.intellij.util.execution.ParametersListUtil
import java.io.File
import java.io.IOException

open class ParametersList {
    private val parameters = ArrayList<String>()
    val list: List<String> get() = parameters.toList()

    fun add(parameter: String) = addAll(parameter)
    fun add(name: String, value: String) = addAll(name, value)
    fun add(parameter: CompositeParameterTargetedValue) = add(parameter.localValue)
    fun addAll(vararg values: String) = addAll(values.asList())
    fun addAll(values: List<String>) {
        parameters += values
    }

    fun addParametersString(parameters: String?) {
        if (!parameters.isNullOrBlank()) addAll(ParametersListUtil.parse(parameters))
    }
}

/** A parameter of literal and path parts (a remote target would map the paths; here they stay local). */
class CompositeParameterTargetedValue {
    private val value = StringBuilder()
    val localValue: String get() = value.toString()

    fun addLocalPart(part: String) = apply { value.append(part) }
    fun addPathPart(path: String) = apply { value.append(path) }
}

open class GeneralCommandLine(command: List<String>) {
    val exePath: String = command.first()
    val parametersList = ParametersList().apply { addAll(command.drop(1)) }
    var workDirectory: File? = null
    val commandLineList: List<String> get() = listOf(exePath) + parametersList.list
    val commandLineString: String get() = ParametersListUtil.join(commandLineList)

    fun withWorkDirectory(path: String?) = apply { workDirectory = path?.let(::File) }

    @Throws(ExecutionException::class)
    fun createProcess(): Process {
        workDirectory?.takeUnless { it.isDirectory }?.let { throw ExecutionException("Cannot start process, the working directory '$it' does not exist") }
        try {
            return ProcessBuilder(commandLineList).directory(workDirectory).start()
        } catch (e: IOException) {
            throw ExecutionException("Cannot run program \"$exePath\": ${e.message}", e)
        }
    }
}

/** A JDK, class path, main class and parameters: `java <vm params> -cp <class path> <main class> <program params>`. */
open class JavaParameters {
    var jdk: Sdk? = null
    var mainClass: String? = null
    var workingDirectory: String? = null
    val classPath = PathsList()
    val vmParametersList = ParametersList()
    val programParametersList = ParametersList()

    @Throws(CantRunException::class)
    fun toCommandLine(): GeneralCommandLine {
        val home = jdk?.homePath ?: throw CantRunException("No JDK specified")
        val java = File(home, "bin/java").takeIf { it.canExecute() } ?: throw CantRunException("No java executable in JDK '${jdk?.name}' ($home)")
        val command = mutableListOf(java.path) + vmParametersList.list
        val encoding = if (command.any { it.startsWith("-Dfile.encoding=") }) emptyList()
        else listOf("-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8", "-Dsun.stderr.encoding=UTF-8")
        val classPathArgs = if (classPath.isEmpty) emptyList() else listOf("-cp", classPath.pathsString)
        val main = mainClass ?: throw CantRunException("Main class is not specified")
        return GeneralCommandLine(command + encoding + classPathArgs + main + programParametersList.list).withWorkDirectory(workingDirectory)
    }
}

/** Starts a process and attaches a console to it. */
abstract class CommandLineState protected constructor(val environment: ExecutionEnvironment) : RunProfileState {
    @Throws(ExecutionException::class)
    protected abstract fun startProcess(): ProcessHandler

    protected open fun createConsole(executor: Executor): ConsoleView? {
        val scope = (environment.runProfile as? SearchScopeProvidingRunProfile)?.getSearchScope()
        return ConsoleViewImpl(environment.project, scope ?: GlobalSearchScope.allScope(environment.project), true, true)
    }

    @Throws(ExecutionException::class)
    override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
        val processHandler = startProcess()
        return DefaultExecutionResult(createConsole(executor)?.apply { attachToProcess(processHandler) }, processHandler)
    }
}

/** Runs the java command line of the JavaParameters it creates once. */
abstract class JavaCommandLineState protected constructor(environment: ExecutionEnvironment) : CommandLineState(environment) {
    private var parameters: JavaParameters? = null

    @Throws(ExecutionException::class)
    protected abstract fun createJavaParameters(): JavaParameters

    val javaParameters: JavaParameters
        @Throws(ExecutionException::class) get() = parameters ?: createJavaParameters().also { parameters = it }

    override fun startProcess(): ProcessHandler = OSProcessHandler(javaParameters.toCommandLine()).apply {
        addProcessListener(object : ProcessListener {
            override fun processTerminated(event: ProcessEvent) =
                notifyTextAvailable("\nProcess finished with exit code ${event.exitCode}\n", ProcessOutputTypes.SYSTEM)
        })
    }
}
