/*
 * A toolbar combo box that shows and changes which environment the current Connekt script runs
 * with. update reads the script's EnvSelection to set the label, and shows a warning icon when a
 * selected name is not found in the environment storage. createPopupActionGroup builds the
 * dropdown: fixed no-environment and select-before-run entries, one submenu per stored
 * environment, then actions that create a shared or a private environment file. Each selecting
 * action writes connektScript.envSelection, the one piece of state they share. The create actions
 * get or create a file, then run its add-environment template and select the name it returns.
 */
package io.belteria.connekt.intellij.env

import com.intellij.codeInsight.hint.HintManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.vcs.changes.committed.LabeledComboBoxAction
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import io.belteria.connekt.intellij.ConnektMessages
import io.belteria.connekt.intellij.action.getConnektScript
import io.belteria.connekt.intellij.script.ConnektEnvironmentFile
import io.belteria.connekt.intellij.script.addPrivateEnvToGitIgnore
import io.belteria.connekt.intellij.script.createEnvironmentFile
import io.belteria.connekt.intellij.script.createPrivateEnvironmentFile
import io.belteria.connekt.intellij.script.environmentStorage
import io.belteria.connekt.intellij.script.environmentStorageAsFile
import io.belteria.connekt.intellij.script.findEnvironment
import io.belteria.connekt.intellij.script.isFileIgnoredByVcs
import io.belteria.connekt.intellij.script.openInEditor
import io.belteria.connekt.intellij.script.privateEnvironmentStorageAsFile
import io.belteria.connekt.intellij.script.ConnektScript
import io.belteria.connekt.intellij.script.EnvSelection
import io.belteria.connekt.intellij.script.toConnektScript
import io.belteria.connekt.intellij.toolbar.ConnektScriptEnvironment
import org.jetbrains.kotlin.idea.refactoring.project
import javax.swing.Icon
import javax.swing.JComponent

class ChooseEnvironmentAction : LabeledComboBoxAction("Environment:") {

    override fun getActionUpdateThread(): ActionUpdateThread {
        // BGT makes the platform call update off the UI thread, which is why update takes the read
        // lock itself through runReadAction.
        return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
        // With no Connekt script in the event, the presentation is left as the platform supplied
        // it.
        val connektScript = e.getConnektScript() ?: return

        when (val envSelection = connektScript.envSelection) {
            EnvSelection.None -> {
                e.presentation.text = "<No Environment>"
                e.presentation.icon = null
            }
            EnvSelection.SelectBeforeStart -> {
                e.presentation.text = "<Select Environment Before Run>"
                e.presentation.icon = null
            }
            is EnvSelection.Selected -> {
                val selectedEnv = envSelection.name
                e.presentation.text = selectedEnv

                // The storage lookup reads PSI, so it needs a read lock. A null storage counts as
                // undeclared, so a selected name with no environment file at all also gets the
                // warning icon.
                val isEnvDeclared = runReadAction {
                    val storage = connektScript.environmentStorage()
                    val env = storage?.let { it.findEnvironment(selectedEnv) }
                    env != null
                }
                if (!isEnvDeclared) {
                    e.presentation.icon = AllIcons.General.Warning
                }
                else {
                    // The explicit reset clears a warning icon left by an earlier update once the
                    // environment becomes declared again.
                    e.presentation.icon = null
                }
            }
        }
    }

    override fun createPopupActionGroup(button: JComponent, dataContext: DataContext): DefaultActionGroup {
        // When the context has no PSI file that converts to a Connekt script, an empty group is
        // returned and the dropdown lists nothing.
        val connektScript = runReadAction {
            dataContext.getData(PlatformDataKeys.PSI_FILE)?.toConnektScript()
        } ?: return DefaultActionGroup()

        // The environments are read inside a suspend readAction under a modal progress. A missing
        // storage yields an empty list, so the fixed and create entries are still offered.
        val availableEnvs = runWithModalProgressBlocking(dataContext.project, "Reading environments") {
            readAction {
                connektScript.environmentStorage()?.environments() ?: emptyList()
            }
        }
        // The menu order is: no environment, select before run, one entry per environment in
        // storage order, then the two create actions, with separators between the sections.
        val group = DefaultActionGroup()

        group.add(NoEnvironmentAction)
        group.addSeparator()
        group.add(SelectEnvBeforeStartAction)
        group.addSeparator()
        availableEnvs
            .map { EnvironmentActionGroup(it) }
            .forEach(group::add)
        group.addSeparator()
        group.add(CreateEnvironmentAction())
        group.add(CreatePrivateEnvironmentAction())

        return group
    }

    /**
     * Returning true keeps disabled entries visible. For example, a create action whose file is
     * read-only appears greyed out instead of vanishing.
     */
    override fun shouldShowDisabledActions(): Boolean {
        return true
    }


    /**
     * Shows one environment as a menu row labelled with its name. Clicking the row selects the
     * environment, and its submenu offers Select and Edit.
     */
    private class EnvironmentActionGroup(
        private val environment: ConnektScriptEnvironment,
    ) : DefaultActionGroup(environment.name, null, null) {

        /**
         * isPerformGroup lets a click on the group row run actionPerformed below. isPopupGroup
         * shows the children as a nested popup.
         */
        init {
            templatePresentation.isPerformGroup = true
            templatePresentation.isPopupGroup = true
        }

        override fun getChildren(e: AnActionEvent?): Array<AnAction> {
            return arrayOf(
                SelectEnvironmentAction(environment),
                EditEnvironmentAction(environment),
            )
        }

        override fun actionPerformed(e: AnActionEvent) {
            val connektScript = e.getConnektScript()

            // Only the name is stored. update checks it against storage again later, so a name
            // that is removed from storage afterwards shows the warning icon.
            connektScript?.envSelection = EnvSelection.Selected(environment.name)
        }

        private class EditEnvironmentAction(private val environment: ConnektScriptEnvironment) :
            AnAction("Edit...") {

            override fun actionPerformed(e: AnActionEvent) {
                // navigatable can be null; in that case an error hint is shown instead of
                // navigating.
                val definition = environment.navigatable
                if (definition != null) {
                    definition.navigate(true)
                } else {
                    showNoEnvMessage(e)
                }
            }

            private fun showNoEnvMessage(e: AnActionEvent) {
                // The hint needs an editor, so when the event carries none, nothing is shown.
                e.getData(PlatformDataKeys.EDITOR)?.let {
                    HintManager.getInstance().showErrorHint(it, "Environment does not exist")
                }
            }
        }

        private class SelectEnvironmentAction(private val environment: ConnektScriptEnvironment) :
            AnAction("Select") {

            override fun actionPerformed(e: AnActionEvent) {
                val connektScript = e.getConnektScript()

                connektScript?.envSelection = EnvSelection.Selected(environment.name)
            }
        }
    }

    /**
     * This is a stateless singleton. It finds the script from each event, so one instance can
     * serve every popup.
     */
    private object NoEnvironmentAction : AnAction("<No Environment>") {

        override fun actionPerformed(e: AnActionEvent) {
            val connektScript = e.getConnektScript()

            connektScript?.envSelection = EnvSelection.None
        }
    }

    private object SelectEnvBeforeStartAction : AnAction("<Select Environment Before Run>") {

        override fun actionPerformed(e: AnActionEvent) {
            val connektScript = e.getConnektScript()

            connektScript?.envSelection = EnvSelection.SelectBeforeStart
        }
    }

    /**
     * The class is public, and its text and icon have defaults that a caller can replace.
     */
    class CreateEnvironmentAction(
        @NlsActions.ActionText text: String = ConnektMessages.message("create.environment.action.text"),
        icon: Icon? = null,
    ) : AnAction(text, null, icon) {

        override fun getActionUpdateThread(): ActionUpdateThread {
            return ActionUpdateThread.BGT
        }

        override fun update(e: AnActionEvent) {
            val connektScript = e.getConnektScript() ?: return
            val environmentFile = connektScript.environmentStorageAsFile()

            // The action is disabled only when a file exists and is not writable. With no file, it
            // stays enabled, because actionPerformed creates one.
            if (environmentFile != null && !environmentFile.isWritable()) {
                e.presentation.isEnabled = false
            }
        }

        override fun actionPerformed(e: AnActionEvent) {
            val connektScript = e.getConnektScript() ?: return
            val project = e.project ?: return

            // Blocks under a modal progress until an existing file is found or a new one is
            // created.
            val environmentFile = runWithModalProgressBlocking(project, "Searching for environment files") {
                getOrCreateEnvironmentFile(connektScript)
            }
            // The callback gets the name of the added environment, or null. Null leaves the
            // selection and the editor unchanged.
            environmentFile.runAddEnvironmentTemplate { envName ->
                if (envName != null) {
                    connektScript.envSelection = EnvSelection.Selected(envName)
                    connektScript.openInEditor()
                }
            }
        }

        /**
         * Returns an existing file found under a read lock. Only when there is none does it create
         * one, inside a write command with the given name.
         */
        private suspend fun getOrCreateEnvironmentFile(script: ConnektScript): ConnektEnvironmentFile {
            readAction { script.environmentStorageAsFile() }?.let {
                return it
            }

            val project = script.project

            return writeCommandAction(project, "Create Connekt Environment File") {
                script.createEnvironmentFile()
            }
        }
    }

    /**
     * Follows the same flow as CreateEnvironmentAction, but for the private file. It also offers a
     * .gitignore entry when it creates that file.
     */
    class CreatePrivateEnvironmentAction(
        @NlsActions.ActionText text: String = ConnektMessages.message("create.private.environment.action.text"),
        icon: Icon? = null,
    ) : AnAction(text, null, icon) {

        override fun getActionUpdateThread(): ActionUpdateThread {
            return ActionUpdateThread.BGT
        }

        override fun update(e: AnActionEvent) {
            val connektScript = e.getConnektScript() ?: return
            val environmentFile = connektScript.privateEnvironmentStorageAsFile()

            if (environmentFile != null && !environmentFile.isWritable()) {
                e.presentation.isEnabled = false
            }
        }

        override fun actionPerformed(e: AnActionEvent) {
            val connektScript = e.getConnektScript() ?: return
            val project = e.project ?: return

            // Destructures the file together with the flag that tells whether this call created
            // it.
            val (environmentFile, isNewlyCreated) = runWithModalProgressBlocking(project, "Searching for private environment files") {
                getOrCreateEnvironmentFile(connektScript)
            }

            // A freshly created private file that VCS does not ignore yet: offer to add it to .gitignore
            val virtualFile = environmentFile.virtualFile
            // Only a file created by this call, with a backing virtual file, leads to the prompt.
            // An existing private file never triggers it again.
            if (isNewlyCreated && virtualFile != null) {
                if (!isFileIgnoredByVcs(project, virtualFile)) {
                    val result = Messages.showYesNoDialog(
                        project,
                        ConnektMessages.message("add.private.env.to.gitignore.message"),
                        ConnektMessages.message("add.private.env.to.gitignore.title"),
                        Messages.getQuestionIcon()
                    )

                    // Compared with Messages.OK, which showYesNoDialog returns for the Yes button.
                    // Any other answer skips the .gitignore change.
                    if (result == Messages.OK) {
                        runWithModalProgressBlocking(project, "Adding to .gitignore") {
                            // Changing .gitignore is a write, so it runs as a write command under
                            // its own modal progress.
                            writeCommandAction(project, "Add to .gitignore") {
                                connektScript.addPrivateEnvToGitIgnore()
                            }
                        }
                    }
                }
            }

            // The template runs whether or not .gitignore was changed or the prompt was declined.
            environmentFile.runAddEnvironmentTemplate { envName ->
                if (envName != null) {
                    connektScript.envSelection = EnvSelection.Selected(envName)
                    connektScript.openInEditor()
                }
            }
        }

        /**
         * A file that already exists is paired with false. Otherwise the flag is taken from the
         * creation result instead of being assumed true.
         */
        private suspend fun getOrCreateEnvironmentFile(script: ConnektScript): Pair<ConnektEnvironmentFile, Boolean> {
            readAction { script.privateEnvironmentStorageAsFile() }?.let {
                return it to false
            }

            val result = writeCommandAction(script.project, "Create Connekt Environment File") {
                script.createPrivateEnvironmentFile()
            }
            return result.file to result.isNewlyCreated
        }
    }
}
