package io.belteria.connekt.intellij.toolbar

import io.belteria.connekt.intellij.ConnektIcons

/**
 * Inserts a GET live template into the file editor
 */
class GetAction : ConnektLiveTemplateAction(
        actionText = "GET",
        templateKey = "get",
        icon = ConnektIcons.METHOD_GET
)
