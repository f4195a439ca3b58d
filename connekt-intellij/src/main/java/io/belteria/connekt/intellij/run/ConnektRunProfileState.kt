/*
 * Builds and launches the JVM process for a Connekt run configuration. execute publishes a fresh
 * HttpRequestState on the project while the parent class starts the process. It then attaches a
 * folding listener to that process, sharing the same state object. createJavaParameters, which the
 * parent calls while starting the process, assembles the runner's command line. It draws on the
 * configuration's run strategy and environment and on the evaluator settings.
 */
package io.belteria.connekt.intellij.run

import com.intellij.execution.CantRunException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.application.BaseJavaApplicationCommandLineState
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.util.JavaParametersUtil
import io.belteria.connekt.intellij.cli.ExecutionMode
import io.belteria.connekt.intellij.cli.connektParams
import io.belteria.connekt.intellij.cli.connektRunScriptJavaParameters
import io.belteria.connekt.intellij.run.console.HttpRequestBlockFoldingListener
import io.belteria.connekt.intellij.run.console.HttpRequestState
import io.belteria.connekt.intellij.run.evaluator.ConnektEvaluatorSettings

class ConnektRunProfileState(
    private val runConfiguration: ConnektRunConfiguration,
    environment: ExecutionEnvironment
) : BaseJavaApplicationCommandLineState<ConnektRunConfiguration>(environment, runConfiguration) {

    /**
     * The request state is published on the project only while super.execute starts the process,
     * then cleared, also when starting fails, so later runs never see this run's state.
     */
    override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
        // The folding listener below gets this same object, so it works with the state that was on
        // the project while the process started.
        val requestState = HttpRequestState()
        environment.project.putUserData(HttpRequestState.KEY, requestState)
        val result = try {
            super.execute(executor, runner)
        } finally {
            environment.project.putUserData(HttpRequestState.KEY, null)
        }
        val listener = HttpRequestBlockFoldingListener(result, requestState)
        result.processHandler.addProcessListener(listener)
        // If the process had already ended before the listener was added, the termination event
        // may have been missed, so folding is scheduled directly.
        if (result.processHandler.isProcessTerminated) {
            listener.scheduleFolding()
        }
        return result
    }

    override fun createJavaParameters(): JavaParameters {
        // With no script path set, the run fails with CantRunException before any parameters are
        // built.
        val scriptPath = runConfiguration.getScriptFileNioPath() ?: throw CantRunException("Script file is not set")
        return connektRunScriptJavaParameters(runConfiguration.project, scriptPath) {
            // -ea enables JVM assertions in the runner process.
            vmParametersList.add("-ea")

            connektParams {
                // Only SingleDeclaration adds a request selector, by name or by order number;
                // WholeFile adds none.
                this@ConnektRunProfileState.runConfiguration.runStrategy.let { runStrategy ->
                    if (runStrategy is ScriptRunStrategy.SingleDeclaration) {
                        when (val coords = runStrategy.coordinates) {
                            is DeclarationCoordinates.Name -> requestName(coords.name)
                            is DeclarationCoordinates.OrderNumber -> requestNumber(coords.number)
                        }
                    }
                }
                // An environment is passed only when the configuration has one set.
                this@ConnektRunProfileState.runConfiguration.environment?.let { env(it) }

                // Settings are read at each launch, so a change applies to the next run without
                // editing the configuration.
                val evaluationSettings = ConnektEvaluatorSettings.Companion.getInstance().state
                compilationCache(evaluationSettings.useCompilationCache)
                debugLog(evaluationSettings.useDebugLogging)
                if (evaluationSettings.compileOnly) {
                    executionMode(ExecutionMode.COMPILE_ONLY)
                }
                if (evaluationSettings.enableKotlinPowerAssert) {
                    enableKotlinPowerAssert()
                }
                // The output format is fixed to json, whatever the settings say.
                outputFormat("json")
            }
            // Applies the configuration's common Java settings, such as VM options, program
            // parameters, working directory and environment variables, on top of the Connekt
            // parameters.
            JavaParametersUtil.configureConfiguration(this, myConfiguration)

            // Runs the base class's own parameter setup as the last step.
            setupJavaParameters(this)
        }
    }
}
