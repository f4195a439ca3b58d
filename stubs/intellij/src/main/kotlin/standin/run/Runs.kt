// Stand-in IDE: starts runs (checks the configuration, picks the runner, starts the process) and keeps the last run.
package standin.run

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.JavaCommandLineState
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.RunContentDescriptor
import standin.Ui
import java.net.ServerSocket

object Runs {
    /** The run tool window's last content: the console of the last started run. */
    @Volatile
    var last: RunContentDescriptor? = null
        private set

    fun run(settings: RunnerAndConfigurationSettings, executor: Executor) {
        val configuration = settings.configuration
        val runner = ProgramRunner.getRunner(executor.id, configuration)
            ?: return Ui.show("Cannot run '${settings.name}': no runner for the ${executor.id} executor")
        try {
            // A RuntimeConfigurationWarning is a RuntimeConfigurationException, so here a warning
            // also stops the run and is only printed, whereas the IDE lets a configuration with
            // only warnings run.
            configuration.checkConfiguration()
            runner.execute(ExecutionEnvironment(executor, runner, configuration, configuration.project))
        } catch (e: RuntimeConfigurationException) {
            Ui.show("Error running '${settings.name}': ${e.message}")
        } catch (e: ExecutionException) {
            Ui.show("Error running '${settings.name}': ${e.message}")
        }
    }

    /** What both runners do; a debug run adds a JDWP agent (suspend=n, a free port) for a debugger to attach to. */
    fun start(environment: ExecutionEnvironment, debug: Boolean) {
        val executor = environment.executor
        val state = environment.runProfile.getState(executor, environment) ?: return
        var debugNote: String? = null
        if (debug) {
            val parameters = (state as JavaCommandLineState).javaParameters
            // Unlike the IDE's debug runner, no debugger is attached: the agent only listens on
            // this port, which was free at the moment the probe socket was bound and closed.
            val port = ServerSocket(0).use { it.localPort }
            parameters.vmParametersList.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:$port")
            debugNote = "Debugger can attach to 127.0.0.1:$port (transport 'socket')\n"
        }
        val result = state.execute(executor, environment.runner) ?: return
        val console = result.executionConsole
        debugNote?.let { (console as? ConsoleView)?.print(it, ConsoleViewContentType.SYSTEM_OUTPUT) }
        // The descriptor is not shown in a run tool window as in the IDE: it is only kept in last,
        // and each started run replaces the one before.
        last = RunContentDescriptor(console, result.processHandler, environment.runProfile.name)
        Ui.show("Started ${executor.id} '${environment.runProfile.name}'")
        result.processHandler.startNotify()
    }
}

/** Runs any run configuration with the Run executor. */
class DefaultRunner : ProgramRunner<Any> {
    override fun getRunnerId() = "Run"

    override fun canRun(executorId: String, profile: RunProfile) =
        executorId == DefaultRunExecutor.EXECUTOR_ID && profile is RunConfiguration

    override fun execute(environment: ExecutionEnvironment) = Runs.start(environment, false)
}
