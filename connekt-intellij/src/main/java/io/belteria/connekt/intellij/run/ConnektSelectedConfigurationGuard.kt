/*
 * Watches run-configuration selection and stops Connekt configurations from staying selected. When
 * one is picked, the selection goes back to the last non-Connekt configuration seen, or is cleared
 * if none was seen. The isRestoring flag stops the listener from reacting to its own
 * setSelectedConfiguration call.
 */
package io.belteria.connekt.intellij.run

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerEx
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.project.Project

class ConnektSelectedConfigurationGuard(private val project: Project) : RunManagerListener {

    private var lastNonConnektSelected: RunnerAndConfigurationSettings? = null
    private var isRestoring = false

    override fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {
        if (isRestoring) return

        if (settings?.configuration is ConnektRunConfiguration) {
            // Nothing happens if the RunManager service isn't created yet or isn't a RunManagerEx.
            val runManager = project.getServiceIfCreated(RunManager::class.java) as? RunManagerEx ?: return
            isRestoring = true
            try {
                val target = lastNonConnektSelected
                // With nothing remembered, the selection is cleared. If the remembered
                // configuration has since been removed, nothing is changed and the Connekt one
                // stays selected.
                if (target == null || runManager.allSettings.contains(target)) {
                    runManager.setSelectedConfiguration(target)
                }
            } finally {
                isRestoring = false
            }
        } else {
            // Null selections are also remembered, so a later Connekt pick clears the selection.
            lastNonConnektSelected = settings
        }
    }
}
