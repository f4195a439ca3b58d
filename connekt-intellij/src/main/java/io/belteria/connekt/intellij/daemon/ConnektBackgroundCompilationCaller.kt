/*
 * Debounced background compiler for a single script file. Each schedule call cancels the previous
 * job and queues a new one on a one-thread executor after the given delay. The job saves the
 * editor document, looks up the script's environment selection, runs the Connekt CLI in
 * compile-only mode and captures its output. Progress is published through stateFlow as
 * StandingBy, then Compiling, then Complete carrying a success or failure Result. cancel stops the
 * executor.
 */
package io.belteria.connekt.intellij.daemon

import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.coroutines.childScope

import io.belteria.connekt.intellij.ConnektCoroutineScopeService
import io.belteria.connekt.intellij.cli.connektParams
import io.belteria.connekt.intellij.cli.connektRunScriptJavaParameters
import io.belteria.connekt.intellij.cli.env
import io.belteria.connekt.intellij.cli.ExecutionMode
import io.belteria.connekt.intellij.script.EnvSelection
import io.belteria.connekt.intellij.script.toConnektScript

import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ConnektBackgroundCompilationCaller(
    private val project: Project,
    private val file: VirtualFile,
) {

    /**
     * Starts as Idle; after that, only the scheduled task writes to it.
     */
    private val _state = MutableStateFlow<CompilationState>(CompilationState.Idle)
    val stateFlow: StateFlow<CompilationState> = _state.asStateFlow()

    @Volatile
    private var currOperation: Future<*>? = null

    /**
     * With one thread, at most one compile runs at a time.
     */
    private val executor = ScheduledThreadPoolExecutor(1)


    /**
     * Synchronized, so cancelling the old future and storing the new one cannot interleave between
     * two callers.
     */
    @Synchronized
    fun schedule(delay: Duration) {
        // A job still waiting out its delay never runs, and a running one is interrupted in
        // waitFor. For example, calls to schedule(500 ms) at 0 ms and at 200 ms produce one
        // compile, at about 700 ms.
        currOperation?.cancel(true)
        currOperation = executor.schedule(
            {
                // StateFlow keeps only the latest value, so collectors may never see StandingBy
                // because Compiling replaces it at once.
                _state.value = CompilationState.StandingBy()

                _state.value = CompilationState.Compiling()
                // runCatching also catches the InterruptedException rethrown on cancellation, so a
                // cancelled compile still publishes Complete with a failure.
                val compilationResult = runCatching {
                    compileFile(file)
                }
                _state.value = CompilationState.Complete(
                    file,
                    compilationResult
                )
            },
            delay.inWholeMilliseconds,
            TimeUnit.MILLISECONDS
        )
    }

    private fun compileFile(
        file: VirtualFile,
    ): CompilationResult {

        // The save runs on the UI thread and is awaited, so the compile reads the saved file.
        invokeAndWaitIfNeeded {
            val documentManager = FileDocumentManager.getInstance()
            val document = documentManager.getDocument(file)
            if (document != null) {
                WriteIntentReadAction.run {
                    documentManager.saveDocument(document)
                }
            }
        }

        // The script lookup runs inside a read action; if no script is found, no env option is
        // passed.
        val envSelection: EnvSelection? = runReadAction {
            val script = file.toConnektScript(project)
            script?.envSelection
        }

        // Throws for files that are not on the local file system, which runCatching turns into a
        // failed result.
        val path = file.toNioPath()

        val connektJavaParameters = connektRunScriptJavaParameters(project, path) {
            connektParams {
                // Compile only, with the compilation cache and debug logging on.
                executionMode(ExecutionMode.COMPILE_ONLY)
                compilationCache(true)
                if (envSelection != null) {
                    env(envSelection)
                }

                debugLog(true)
            }
        }


        val process = connektJavaParameters.toCommandLine().createProcess()
        // Both pipes are read on threads of their own while the compiler runs, so output longer
        // than a pipe holds can't block it.
        val errOutput = FutureTask { process.errorReader().readText() }.also { Thread(it).start() }
        val stdOutput = FutureTask { process.inputReader().readText() }.also { Thread(it).start() }
        try {
            process.waitFor()
        } catch (e: InterruptedException) {
            // A newer schedule call cancelled this compile, so its compiler stops as well.
            process.destroy()
            throw e
        }

        val exitValue = process.exitValue()

        // Blocks until the reader thread reaches end of stream, which happens after the process
        // has closed its stderr.
        val err = errOutput.get()
        // strip ANSI color codes from the output
        val out = stdOutput.get()
            .replace(Regex("""\u001B\[[;\d]*m"""), "")

        return CompilationResult(
            exitValue,
            err,
            out,
        )
    }

    fun cancel() {
        // Any later schedule call is rejected by the executor and throws.
        executor.shutdown()
    }

    companion object {

        /**
         * Creates a child of the shared plugin coroutine scope, named after the file.
         */
        private fun createCoroutineScope(file: VirtualFile): CoroutineScope {
            return ConnektCoroutineScopeService.coroutineScope
                .childScope("Connekt background compilation: ${file.nameWithoutExtension}")
        }
    }
}
