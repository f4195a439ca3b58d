/*
 * Message-bus topic whose listeners are told when an environment is selected for a script.
 */
package io.belteria.connekt.intellij.script

import com.intellij.util.messages.Topic

interface ConnektScriptListener {
    fun onEnvironmentSelected(script: ConnektScript)

    companion object {
        val TOPIC: Topic<ConnektScriptListener> = Topic.create("connekt script", ConnektScriptListener::class.java)
    }
}
