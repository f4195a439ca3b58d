/*
 * A popup toolbar group listing one OpenExampleAction for each entry of
 * ExampleSet.CLASSPATH_EXAMPLE_PATHS, in that order, followed by a separator and two browser link
 * actions.
 */
package io.belteria.connekt.intellij.examples

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import io.belteria.connekt.intellij.ConnektIcons

class ConnektExamplesActionGroup : DefaultActionGroup(
    "Examples",
    "Opens the list of Connekt examples",
    ConnektIcons.LEARN
) {
    init {
        isPopup = true
        val examples = ExampleSet.CLASSPATH_EXAMPLE_PATHS.map {
            // The "examples/" prefix puts "examples" at index 0, so ClasspathExampleSet takes the
            // scratch folder name from the next segment.
            ClasspathExampleSet("examples/$it")
        }
        addExampleActions(examples)
        addSeparator()
        addAction(BrowseUrlAction("Full Features List", "https://product.example/http-client"))
        addAction(BrowseUrlAction("Need Help? Chat with Us", "https://chat.example/support"))
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    @Suppress("DialogTitleCapitalization")
    override fun update(e: AnActionEvent) {
        e.presentation.text = "Examples"
        // Shows the label beside the icon in a toolbar. Per getActionUpdateThread, this update
        // runs on a background thread.
        e.presentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
    }

    private fun addExampleActions(examples: List<ExampleSet>) {
        examples.asSequence()
            .map { OpenExampleAction(it) }
            .forEach { addAction(it) }
    }
}
