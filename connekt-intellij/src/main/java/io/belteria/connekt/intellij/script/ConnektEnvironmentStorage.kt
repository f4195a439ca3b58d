/*
 * Declares a source of script environments whose listing must be requested while holding the
 * platform read lock.
 */
package io.belteria.connekt.intellij.script

import com.intellij.util.concurrency.annotations.RequiresReadLock
import io.belteria.connekt.intellij.toolbar.ConnektScriptEnvironment

interface ConnektEnvironmentStorage {

    @RequiresReadLock
    fun environments(): List<ConnektScriptEnvironment>
}
