package io.belteria.connekt.intellij.toolbar

import io.belteria.connekt.intellij.ConnektIcons

/**
 * Inserts an OPTIONS live template into the file editor
 */
class OptionsAction : ConnektLiveTemplateAction(
        actionText = "OPTIONS",
        templateKey = "options",
        icon = ConnektIcons.METHOD_OPTIONS
)
