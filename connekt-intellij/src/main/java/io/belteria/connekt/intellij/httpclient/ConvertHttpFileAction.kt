/*
 * Converts the selected .http file into a new Connekt script in the same directory. The file text
 * is split into requests, each request becomes a request template, and the templates are merged
 * into one. The script is then written under a unique file name inside a write command.
 */
package io.belteria.connekt.intellij.httpclient

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.command.WriteCommandAction

import io.belteria.connekt.intellij.template.buildTemplate
import io.belteria.connekt.intellij.utils.createConnektFileUniqueName
import io.belteria.connekt.intellij.utils.createConnektScriptFromTemplate

class ConvertHttpFileAction : AnAction() {

    override fun getActionUpdateThread(): ActionUpdateThread {
        // Update runs on a background thread, since it only reads the PSI file's name.
        return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
        val psiFile = e.getData(PlatformDataKeys.PSI_FILE)
        val isHttpFile = psiFile?.name?.endsWith(".http") ?: false
        e.presentation.isEnabledAndVisible = isHttpFile
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val psiFile = e.getData(PlatformDataKeys.PSI_FILE) ?: return
        val parser = CompoundHttpRequestsParser()
        val requests = parser.parse(psiFile.text)
        val templates = requests.map(HttpRequest::toConnektRequestTemplate)
        val template = templates.buildTemplate(project)
        // Assumes the file has a containing directory; a file without one throws here.
        val targetDir = psiFile.containingDirectory!!
        val connektFileName = createConnektFileUniqueName(psiFile, targetDir)
        WriteCommandAction.writeCommandAction(project).run<RuntimeException> {
            createConnektScriptFromTemplate(targetDir, connektFileName, template)
        }
    }
}
