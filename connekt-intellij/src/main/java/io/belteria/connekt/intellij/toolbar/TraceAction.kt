package io.belteria.connekt.intellij.toolbar

import io.belteria.connekt.intellij.ConnektIcons

/**
 * Inserts a TRACE live template into the file editor
 */
class TraceAction : ConnektLiveTemplateAction(
        actionText = "TRACE",
        templateKey = "trace",
        icon = ConnektIcons.METHOD_TRACE
)
