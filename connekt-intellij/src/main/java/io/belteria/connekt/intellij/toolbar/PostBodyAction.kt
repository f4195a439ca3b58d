/*
 * Inserts the "post" live template, a POST with a body.
 */
package io.belteria.connekt.intellij.toolbar

import io.belteria.connekt.intellij.ConnektIcons

class PostBodyAction : ConnektLiveTemplateAction(
    actionText = "POST with Body",
    templateKey = "post",
    icon = ConnektIcons.METHOD_POST
)
