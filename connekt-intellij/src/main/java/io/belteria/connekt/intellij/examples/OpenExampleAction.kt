/*
 * Action titled with the set's scratch directory name that installs the set's scratch files into
 * the current project, or does nothing when there is no project.
 */
package io.belteria.connekt.intellij.examples

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class OpenExampleAction(
    private val exampleSet: ExampleSet
) : AnAction(exampleSet.scratchDirName) {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        exampleSet.installScratch(project)
    }
}
