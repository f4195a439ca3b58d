package io.belteria.connekt.intellij.toolbar

import io.belteria.connekt.intellij.ConnektIcons

/**
 * Inserts a PATCH live template into the file editor
 */
class PatchAction : ConnektLiveTemplateAction(
        actionText = "PATCH",
        templateKey = "patch",
        icon = ConnektIcons.METHOD_PATCH
)
