/*
 * Carries a Connekt environment file and whether it was just created.
 */
package io.belteria.connekt.intellij.script

data class PrivateEnvironmentFileResult(
    val file: ConnektEnvironmentFile,
    val isNewlyCreated: Boolean
)
