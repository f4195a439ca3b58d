/*
 * Persisted per-script record: the file URL key plus its environment selection.
 */
package io.belteria.connekt.intellij.script

import com.intellij.openapi.components.BaseState

class ConnektScriptState : BaseState() {
    var fileUrl by string()
    var envSelectionState by property(EnvSelectionState())
}
