package io.belteria.connekt.intellij.toolbar

import io.belteria.connekt.intellij.ConnektIcons

/**
 * Inserts a DELETE live template into the file editor
 */
class DeleteAction : ConnektLiveTemplateAction(
    actionText = "DELETE",
    templateKey = "delete",
    icon = ConnektIcons.METHOD_DELETE
)
