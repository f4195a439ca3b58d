package io.belteria.connekt.intellij.toolbar

import io.belteria.connekt.intellij.ConnektIcons

/**
 * Inserts a custom HTTP method request live template into the file editor
 */
class RequestAction : ConnektLiveTemplateAction(
        actionText = "Custom HTTP Method",
        templateKey = "request",
        icon = ConnektIcons.METHOD_HTTP
)
