// Stand-in for IntelliJ's runWithModalProgressBlocking: runs a suspending task to its end from the EDT, which keeps dispatching events meanwhile.
package com.intellij.platform.ide.progress

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import standin.Ide
import java.awt.Toolkit

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    val task = Ide.scope.async(Dispatchers.Default + ModalityState.any().asContextElement()) { action() }
    val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    task.invokeOnCompletion { loop.exit() }
    if (!task.isCompleted) loop.enter()
    @Suppress("OPT_IN_USAGE")
    return task.getCompleted()
}
