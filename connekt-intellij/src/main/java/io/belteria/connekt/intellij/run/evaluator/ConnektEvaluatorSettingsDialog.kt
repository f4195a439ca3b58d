/*
 * Shows a modal dialog that edits the shared evaluator settings state. createCenterPanel builds a
 * Kotlin UI DSL panel whose check boxes bind directly to the State properties, so values are
 * written back only when the panel is applied on OK. The JDK combo box instead copies its
 * selection through an onApply callback. doOKAction compares the inlay flag before and after
 * applying, and refreshes the project's variable inlays only when the flag changed.
 */
package io.belteria.connekt.intellij.run.evaluator

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.configuration.SdkLookupProvider
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.EditorNotifications
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import io.belteria.connekt.intellij.connektMessage
import io.belteria.connekt.intellij.inlay.refreshConnektVariableInlays

class ConnektEvaluatorSettingsDialog(private val project: Project) : DialogWrapper(project) {
    init {
        title = connektMessage("connekt.evaluator.settings")
        init()
    }

    override fun doOKAction() {
        // Captured before super.doOKAction, which applies the panel and so overwrites the flag;
        // reading it afterwards could not detect a toggle.
        val inlaysWereEnabled = ConnektEvaluatorSettings.getInstance().state.enableVariableValueInlay
        super.doOKAction()

        // Inlays only need refreshing when the setting was actually toggled
        if (ConnektEvaluatorSettings.getInstance().state.enableVariableValueInlay != inlaysWereEnabled) {
            refreshConnektVariableInlays(project)
        }
    }

    override fun createCenterPanel(): DialogPanel {
        val sdkLookupProvider = connektSdkLookupProvider(project)
        val state = ConnektEvaluatorSettings.getInstance().state
        return panel {
            row("Connekt JDK:") {
                jdkComboBox(this, sdkLookupProvider, state)
            }
            row {
                checkBox("Kotlin Power Assert")
                    .comment("Detailed fail messages for <code>assert(...)</code>. <a href='https://kotlinlang.org/docs/power-assert.html'>Learn more</a>")
                    .bindSelected(state::enableKotlinPowerAssert)
            }
            separator()
            row {
                checkBox(connektMessage("compilation.cache"))
                    .comment(connektMessage("compilation.cache.comment"))
                    .bindSelected(state::useCompilationCache)
            }
            row {
                checkBox(connektMessage("background.compilation"))
                    .comment(connektMessage("background.compilation.comment"))
                    .bindSelected(state::backgroundCompilation)
            }
            // The compile-only option appears only in internal IDE mode; elsewhere its stored
            // value is left unchanged.
            if (ApplicationManager.getApplication().isInternal) {
                row {
                    checkBox("Compile only mode")
                        .comment("The script will be compiled but not executed")
                        .bindSelected(state::compileOnly)
                }
            }
            separator()
            row {
                checkBox(connektMessage("debug.log"))
                    .comment(connektMessage("debug.log.comment"))
                    .bindSelected(state::useDebugLogging)
            }
            separator()
            row {
                checkBox(connektMessage("connekt.variable.value.inlay.enable"))
                    .comment(connektMessage("connekt.variable.value.inlay.enable.comment"))
                    .bindSelected(state::enableVariableValueInlay)
            }
        }
    }

    private fun jdkComboBox(row: Row, sdkLookupProvider: SdkLookupProvider, state: ConnektEvaluatorSettings.State) {
        // Starts from the stored JDK reference, which may be null.
        val comboBox = createJdkComboBox(project, sdkLookupProvider, state.jdk)
        row.cell(comboBox).align(AlignX.FILL)
            .onApply {
                // Applies the combo box's SDK model before the selection is read, so a JDK added
                // through the combo box is committed before its reference is stored.
                comboBox.model.sdksModel.apply()
                state.jdk = getSelectedJdkReference(comboBox, sdkLookupProvider)
                // Re-evaluates all editor notifications in the project after the JDK setting is
                // written.
                EditorNotifications.getInstance(project).updateAllNotifications()
            }
    }

    override fun getDimensionServiceKey(): String? {
        // Using the class name as the key lets the platform remember this dialog's size and
        // position between openings.
        return this::class.qualifiedName
    }
}
