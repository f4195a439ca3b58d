// Stand-in for IntelliJ's ProjectSdksModel: the JDKs being edited (the JDK table's, which the stand-in never edits).
package com.intellij.openapi.roots.ui.configuration.projectRoot

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk

class ProjectSdksModel {
    val sdks: Array<Sdk> get() = ProjectJdkTable.getInstance().allJdks

    fun reset(project: Project?) {}
    fun findSdk(name: String): Sdk? = sdks.firstOrNull { it.name == name }
    fun apply() {}
}
