/*
 * Combines an optional public and an optional private environment storage into one list of
 * environments, matched by name. When both storages exist, an environment found in both becomes a
 * merged environment and the others pass through unchanged; when only one exists, its list is
 * returned as is.
 */
package io.belteria.connekt.intellij.script

import com.intellij.util.concurrency.annotations.RequiresReadLock
import io.belteria.connekt.intellij.toolbar.ConnektScriptEnvironment
import io.belteria.connekt.intellij.toolbar.MergedConnektScriptEnvironment

class ConnektAggregateEnvironmentStorage(
    private val publicStorage: ConnektEnvironmentStorage?,
    private val privateStorage: ConnektEnvironmentStorage?,
) : ConnektEnvironmentStorage {
    @RequiresReadLock
    override fun environments(): List<ConnektScriptEnvironment> {
        val publicEnvsByName = publicStorage?.environments()?.associateBy { it.name }
        val privateEnvsByName = privateStorage?.environments()?.associateBy { it.name }

        if (publicEnvsByName != null && privateEnvsByName == null) {
            return publicStorage!!.environments()
        } else if (publicEnvsByName == null && privateEnvsByName != null) {
            return privateStorage!!.environments()
        } else if (publicEnvsByName != null && privateEnvsByName != null) {
            // The set union keeps public names first, then private-only names, each once; e.g.
            // public dev, prod and private dev, local give merged dev, public prod, private local.
            val allEnvNames = publicEnvsByName.keys + privateEnvsByName.keys
            return allEnvNames.map {
                val publicEnv = publicEnvsByName[it]
                val privateEnv = privateEnvsByName[it]
                when {
                    publicEnv != null && privateEnv != null -> MergedConnektScriptEnvironment(publicEnv, privateEnv)
                    privateEnv != null -> privateEnv
                    publicEnv != null -> publicEnv
                    else -> error("Name $it not found in either storage")
                }
            }
        }
        // Reached only when neither storage is present.
        return emptyList()
    }

}
