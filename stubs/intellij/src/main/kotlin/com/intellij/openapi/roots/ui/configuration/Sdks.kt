// Stand-in for IntelliJ's SdkLookupProvider (the SDK to use when none is named: here the JDK the IDE runs on), SdkComboBox and SdkComboBoxModel (a combo box of the JDK table's JDKs).
package com.intellij.openapi.roots.ui.configuration

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ui.configuration.projectRoot.ProjectSdksModel
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox

interface SdkLookupProvider {
    class Id(id: String)

    fun getSdk(): Sdk?

    companion object {
        /** The JDK table lists the running JDK first. */
        fun getInstance(project: Project, providerId: Id): SdkLookupProvider = object : SdkLookupProvider {
            override fun getSdk() = ProjectJdkTable.getInstance().allJdks.firstOrNull()
        }
    }
}

class SdkComboBoxModel(val sdksModel: ProjectSdksModel) : DefaultComboBoxModel<Sdk>(sdksModel.sdks) {
    companion object {
        fun createJdkComboBoxModel(project: Project, sdksModel: ProjectSdksModel) = SdkComboBoxModel(sdksModel)
    }
}

class SdkComboBox(model: SdkComboBoxModel) : JComboBox<Sdk>(model) {
    override fun getModel() = super.getModel() as SdkComboBoxModel

    fun getSelectedSdk(): Sdk? = selectedItem as? Sdk

    fun setSelectedSdk(sdk: Sdk?) {
        selectedItem = sdk
    }
}
