package io.belteria.connekt.intellij.inlay

import com.intellij.codeInsight.daemon.impl.InlayHintsPassFactoryInternal
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor

internal val EXPIRED_VALUE_FOREGROUND = JBColor(0xE07C00, 0xE0913C)

fun refreshConnektVariableInlays(project: Project) {
    InlayHintsPassFactoryInternal.restartDaemonUpdatingHints(
        project,
        "Connekt variable values changed"
    )
}
