/*
 * Holds the saved fields of a Connekt run configuration; the run strategy defaults to the whole
 * file and the coordinates are kept as text.
 */
package io.belteria.connekt.intellij.run

import com.intellij.execution.configurations.LocatableRunConfigurationOptions

class ConnektRunConfigurationOptions : LocatableRunConfigurationOptions() {
    var scriptFile by string()
    var runStrategySelection by enum(ScriptRunStrategySelection.WHOLE_FILE)
    var coordinates by string()
    var environment by string()
}
