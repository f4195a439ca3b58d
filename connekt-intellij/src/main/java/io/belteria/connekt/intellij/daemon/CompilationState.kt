package io.belteria.connekt.intellij.daemon

import com.intellij.openapi.vfs.VirtualFile

/**
 * Progress of a script's background compilation, in the order a compile goes through them.
 */
internal sealed class CompilationState {
    object Idle : CompilationState()

    class StandingBy : CompilationState()

    class Compiling : CompilationState()

    class Complete(val file: VirtualFile, val result: Result<CompilationResult>) : CompilationState()
}

/**
 * What the compile-only run printed and how it exited.
 */
internal data class CompilationResult(
    val exitValue: Int,
    val err: String,
    val out: String,
)
