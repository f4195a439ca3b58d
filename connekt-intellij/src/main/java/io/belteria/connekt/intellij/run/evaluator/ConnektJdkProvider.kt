package io.belteria.connekt.intellij.run.evaluator

import com.intellij.execution.CantRunException
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ui.configuration.SdkComboBox
import com.intellij.openapi.roots.ui.configuration.SdkComboBoxModel
import com.intellij.openapi.roots.ui.configuration.SdkLookupProvider
import com.intellij.openapi.roots.ui.configuration.projectRoot.ProjectSdksModel

/**
 * Gives the JDK that runs the Connekt CLI: the one named in the evaluator settings, or the JDK the
 * lookup provider resolves when no name is stored.
 */
@Service(Service.Level.PROJECT)
class ConnektJdkProvider(private val project: Project) {

    fun provideJdkOrThrow(): Sdk {
        val jdkName = ConnektEvaluatorSettings.getInstance().state.jdk
        if (jdkName == null) {
            return connektSdkLookupProvider(project).getSdk()
                ?: throw CantRunException("No JDK found to run Connekt scripts")
        }
        // A stored name that no longer matches a JDK is an error rather than a silent fallback.
        return ProjectJdkTable.getInstance().findJdk(jdkName)
            ?: throw CantRunException("JDK '$jdkName' selected in the Connekt evaluator settings is not found")
    }

    companion object {
        fun getInstance(project: Project): ConnektJdkProvider = project.service()
    }
}

fun connektSdkLookupProvider(project: Project): SdkLookupProvider =
    SdkLookupProvider.getInstance(project, SdkLookupProvider.Id("connekt.jdk"))

/**
 * A combo box of the machine's JDKs with the referenced one selected, or the lookup provider's JDK
 * when there is no reference.
 */
fun createJdkComboBox(project: Project, sdkLookupProvider: SdkLookupProvider, jdkReference: String?): SdkComboBox {
    val sdksModel = ProjectSdksModel()
    sdksModel.reset(project)
    val comboBox = SdkComboBox(SdkComboBoxModel.createJdkComboBoxModel(project, sdksModel))
    comboBox.setSelectedSdk(jdkReference?.let { sdksModel.findSdk(it) } ?: sdkLookupProvider.getSdk())
    return comboBox
}

/**
 * The name to store for the selection: null when it is the lookup provider's JDK, so that the
 * default keeps following the provider.
 */
fun getSelectedJdkReference(comboBox: SdkComboBox, sdkLookupProvider: SdkLookupProvider): String? {
    val selected = comboBox.getSelectedSdk() ?: return null
    return selected.name.takeIf { it != sdkLookupProvider.getSdk()?.name }
}
