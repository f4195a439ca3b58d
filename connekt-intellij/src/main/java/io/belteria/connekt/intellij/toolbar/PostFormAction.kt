/*
 * Inserts the "post:form" live template, a POST with form parameters.
 */
package io.belteria.connekt.intellij.toolbar

import io.belteria.connekt.intellij.ConnektIcons

class PostFormAction : ConnektLiveTemplateAction(
    actionText = "POST with Form Params",
    templateKey = "post:form",
    icon = ConnektIcons.METHOD_POST
)
