package io.belteria.connekt.intellij.toolbar

import io.belteria.connekt.intellij.ConnektIcons

/**
 * Inserts a PUT live template into the file editor
 */
class PutAction : ConnektLiveTemplateAction(
        actionText = "PUT",
        templateKey = "put",
        icon = ConnektIcons.METHOD_PUT
)
