/*
 * Maps the stored strategy selection and coordinates text to a ScriptRunStrategy and back, so each
 * read rebuilds the strategy from these two stored fields.
 */
@file:JvmName("ConnektRunConfigurationOptionsKt")

package io.belteria.connekt.intellij.run

var ConnektRunConfigurationOptions.runStrategy: ScriptRunStrategy
    get() {
        return when (runStrategySelection) {
            ScriptRunStrategySelection.WHOLE_FILE -> ScriptRunStrategy.WholeFile
            ScriptRunStrategySelection.SINGLE_DECLARATION -> {
                // Missing coordinates are parsed as an empty string instead of failing on null.
                val coords = coordinates ?: ""

                ScriptRunStrategy.SingleDeclaration.fromString(coords)
            }
        }
    }
    set(value) {
        when (value) {
            is ScriptRunStrategy.SingleDeclaration -> {
                runStrategySelection = ScriptRunStrategySelection.SINGLE_DECLARATION
                coordinates = value.coordinates.asString()
            }
            is ScriptRunStrategy.WholeFile -> {
                runStrategySelection = ScriptRunStrategySelection.WHOLE_FILE
                // Clearing the coordinates leaves no stale text from an earlier single-declaration
                // choice.
                coordinates = null
            }
        }
    }
