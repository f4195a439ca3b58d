/*
 * Each constant's name is the value passed to --execution-mode, so renaming a constant changes the
 * command line.
 */
package io.belteria.connekt.intellij.cli

enum class ExecutionMode {
    DEFAULT, CURL, COMPILE_ONLY
}
