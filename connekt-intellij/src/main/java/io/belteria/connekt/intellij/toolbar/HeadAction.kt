package io.belteria.connekt.intellij.toolbar

import io.belteria.connekt.intellij.ConnektIcons

/**
 * Inserts a HEAD live template into the file editor
 */
class HeadAction : ConnektLiveTemplateAction(
        actionText = "HEAD",
        templateKey = "head",
        icon = ConnektIcons.METHOD_HEAD
)
