/*
 * Holds the action id string of the new-request action group.
 */
package io.belteria.connekt.intellij.action

object ConnektActionId {
    const val NEW_REQUEST_ACTION_GROUP = "connekt.add-request.group"
}
