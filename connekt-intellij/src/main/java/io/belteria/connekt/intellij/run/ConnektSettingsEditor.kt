/*
 * Edits a Connekt run configuration through a form with script file, environment, run-strategy
 * radio buttons and a coordinates field that is shown only for single-declaration runs. The nested
 * view model holds the form state and converts between that state and the configuration. On reset,
 * the configuration is copied into the model before the panel reloads its bound fields. On apply,
 * the fields are pushed into the model before the model writes the configuration, so each pair
 * must keep its order.
 */
package io.belteria.connekt.intellij.run

import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.util.lateinitVal
import javax.swing.JComponent

class ConnektSettingsEditor : SettingsEditor<ConnektRunConfiguration>() {

    private val vm = ViewModel()
    /**
     * Built lazily on first use, so createEditor and resetEditorFrom work on the same panel, bound
     * to the single view model.
     */
    private val panel: DialogPanel by lazy { createPanel() }

    class ViewModel(pg: PropertyGraph = PropertyGraph()) {

        var runStrategySelection: ScriptRunStrategySelection = ScriptRunStrategySelection.WHOLE_FILE
        val scriptFile = pg.property("")
        val declarationCoordinates = pg.property("")
        val environment = pg.property("")

        fun resetFrom(configuration: ConnektRunConfiguration) {
            val runStrategy: ScriptRunStrategy = configuration.runStrategy
            runStrategySelection = when (runStrategy) {
                ScriptRunStrategy.WholeFile -> ScriptRunStrategySelection.WHOLE_FILE
                is ScriptRunStrategy.SingleDeclaration -> ScriptRunStrategySelection.SINGLE_DECLARATION
            }
            // Whole-file runs clear the coordinates text, so no stale value sits in the hidden
            // field.
            declarationCoordinates.set(
                when (runStrategy) {
                    is ScriptRunStrategy.WholeFile -> ""
                    is ScriptRunStrategy.SingleDeclaration -> runStrategy.coordinates.asString()
                }
            )
            // A null path or environment becomes empty text; applyTo reverses this with ifEmpty.
            scriptFile.set(configuration.scriptFilePath ?: "")
            environment.set(configuration.environment ?: "")
        }

        fun applyTo(configuration: ConnektRunConfiguration) {
            // Empty text is stored as null; for example, a blank environment field gives
            // environment = null.
            configuration.scriptFilePath = scriptFile.get().ifEmpty { null }
            configuration.runStrategy = when (runStrategySelection) {
                ScriptRunStrategySelection.WHOLE_FILE -> ScriptRunStrategy.WholeFile
                // The coordinates text is parsed only for single-declaration runs; for whole-file
                // runs the field's content is ignored.
                ScriptRunStrategySelection.SINGLE_DECLARATION -> ScriptRunStrategy.SingleDeclaration.fromString(declarationCoordinates.get())
            }
            configuration.environment = environment.get().ifEmpty { null }
        }

    }

    private fun createPanel() : DialogPanel {
        return panel {
            row("Script file:") {
                textField().bindText(vm.scriptFile).align(Align.FILL)
            }
            row("Environment:") {
                textField().bindText(vm.environment).align(Align.FILL).applyToComponent {
                    emptyText.text = "<No Environment>"
                }
            }
            // Keeps the second radio button so the coordinates row can follow its selected state;
            // lateinitVal lets the builder assign it once.
            var runStrategyRb: Cell<JBRadioButton> by lateinitVal()
            buttonsGroup {
                row("Run: ") {
                    radioButton("Whole file", ScriptRunStrategySelection.WHOLE_FILE)
                    runStrategyRb = radioButton("Single declaration", ScriptRunStrategySelection.SINGLE_DECLARATION)
                }
            }.bind(vm::runStrategySelection)
            row("Declaration coordinates:") {
                textField().align(Align.FILL).bindText(vm.declarationCoordinates)
            }.visibleIf(runStrategyRb.selected)

        }
    }

    override fun createEditor(): JComponent {
        return panel
    }

    override fun resetEditorFrom(configuration: ConnektRunConfiguration) {
        vm.resetFrom(configuration)
        // The model is filled first so that panel.reset shows the newly copied values.
        panel.reset()
    }

    override fun applyEditorTo(configuration: ConnektRunConfiguration) {
        // Field text must reach the model before applyTo reads it; in the reverse order, the old
        // values would be written.
        panel.apply()
        vm.applyTo(configuration)
    }

}
