// Stand-in for the Kotlin plugin's DataContext.project helper.
package org.jetbrains.kotlin.idea.refactoring

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

val DataContext.project: Project get() = CommonDataKeys.PROJECT.getData(this)!!
