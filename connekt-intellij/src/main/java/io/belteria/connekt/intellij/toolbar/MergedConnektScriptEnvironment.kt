/*
 * Combines a public and a private environment: name and navigation come from the public one, and
 * keys are the union of both.
 */
package io.belteria.connekt.intellij.toolbar

import com.intellij.pom.Navigatable

class MergedConnektScriptEnvironment(
    publicEnv: ConnektScriptEnvironment,
    privateEnv: ConnektScriptEnvironment,
    override val name: String = publicEnv.name,
    override val navigatable: Navigatable? = publicEnv.navigatable,
    override val keys: Set<String> = publicEnv.keys + privateEnv.keys,
) : ConnektScriptEnvironment
