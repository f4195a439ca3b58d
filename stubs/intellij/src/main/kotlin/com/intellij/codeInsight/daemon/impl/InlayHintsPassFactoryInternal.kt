// Stand-in for IntelliJ's InlayHintsPassFactoryInternal: asks for the inlay hints of the open editors to be collected again.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.project.Project
import standin.editor.Hints

object InlayHintsPassFactoryInternal {
    fun restartDaemonUpdatingHints(project: Project, reason: String) = Hints.restart(project)
}
