/*
 * Persists the evaluator options as an application service stored in connekt.xml under the plugins
 * settings category. The nested State holds them as delegated BaseState properties, whose defaults
 * apply until changed. Callers reach the one instance through getInstance and edit its state in
 * place.
 */
package io.belteria.connekt.intellij.run.evaluator

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SettingsCategory
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

@Service
@com.intellij.openapi.components.State(name = "ConnektEvaluatorSettings", storages = [Storage("connekt.xml")], category = SettingsCategory.PLUGINS)
class ConnektEvaluatorSettings : SimplePersistentStateComponent<ConnektEvaluatorSettings.State>(State()) {
    class State : BaseState() {
        var useCompilationCache: Boolean by property(true)
        var useDebugLogging: Boolean by property(false)
        var backgroundCompilation: Boolean by property(true)
        var compileOnly: Boolean by property(false)
        var enableKotlinPowerAssert: Boolean by property(true)
        var enableVariableValueInlay: Boolean by property(false)
        /**
         * Null until a JDK is chosen in the settings dialog.
         */
        var jdk: String? by string()
    }

    companion object {
        fun getInstance(): ConnektEvaluatorSettings = service()
    }
}
