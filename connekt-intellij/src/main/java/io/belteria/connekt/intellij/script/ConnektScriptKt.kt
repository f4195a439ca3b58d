/*
 * Extension helpers that recognise Connekt scripts by the ".connekt.kts" name suffix, wrap
 * matching Kotlin PSI files as ConnektScript, expose a script's file, path and top-level
 * properties, and open it in an editor. Starting a template takes two steps: the one-argument
 * startTemplate opens the file, takes the first TextEditor and passes its editor to the
 * two-argument overload. That overload waits for all documents to be committed, moves the caret to
 * the end of the script, and only then starts the template once indexing allows it.
 */
@file:JvmName("ConnektScriptKt")

package io.belteria.connekt.intellij.script

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileNavigator
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.endOffset
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.nio.file.Path
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.utils.addToStdlib.firstIsInstance

val ConnektScript.virtualFile: VirtualFile
    get() = ktFile.virtualFile

val ConnektScript.nameWithoutExtension: String
    get() {
        val name = this.virtualFile.name
        // Removes only the suffix: "login.connekt.kts" gives "login", and "a.b.connekt.kts" gives
        // "a.b".
        return name.removeSuffix(".connekt.kts") // strip `.connekt.kts` stump
    }

val ConnektScript.path: Path
    get() = ktFile.containingFile.virtualFile.toNioPath()

fun ConnektScript.navigate() {
    FileNavigator.getInstance().navigate(OpenFileDescriptor(project, ktFile.virtualFile), true)
}

fun ConnektScript.openInEditor(): Array<FileEditor> {
    return FileEditorManager.getInstance(project).openFile(ktFile.virtualFile, true)
}

/**
 * Only top-level script declarations that are properties are returned; a KtFile whose script is
 * null gives an empty list rather than null.
 */
@get:RequiresReadLock
val ConnektScript.declaredProperties: List<KtProperty>
    get() = ktFile.script?.declarations?.filterIsInstance<KtProperty>() ?: emptyList()

/**
 * Returns null when the file has no PSI or is not a Connekt Kotlin file.
 */
@RequiresReadLock
fun VirtualFile.toConnektScript(project: Project): ConnektScript? {
    val file = PsiManager.getInstance(project).findFile(this)
    return file?.toConnektScript()
}

@RequiresReadLock
fun PsiFile.toConnektScript(): ConnektScript? {
    val file = asConnektKtFileOrNull() ?: return null

    return ConnektScript(file);
}

/**
 * Both checks must pass: "build.gradle.kts" is a KtFile but returns null, and a non-Kotlin PSI
 * file named "x.connekt.kts" also returns null.
 */
fun PsiFile.asConnektKtFileOrNull(): KtFile? {
    if (this !is KtFile) {
        return null
    }

    if (!hasConnektFileExtension()) {
        return null;
    }

    return this
}

fun PsiFile.isConnektFile(): Boolean {
    return asConnektKtFileOrNull() != null
}

/**
 * Unlike the PsiFile overload, this checks only the name and does not require Kotlin PSI.
 */
fun VirtualFile.isConnektFile(): Boolean {
    return isConnektFileName(name)
}

fun PsiFile.hasConnektFileExtension(): Boolean {
    return isConnektFileName(this.name)
}

/**
 * Check if an element lives in a Connekt script file.
 * @return whether [this] is in a Connekt script file
 */
fun PsiElement.isInConnektFile(): Boolean {
    return containingFile?.asConnektKtFileOrNull() != null
}

/**
 * The match is case-sensitive: "api.connekt.kts" passes and "api.CONNEKT.kts" does not.
 */
fun isConnektFileName(name: String): Boolean {
    return name.endsWith(".connekt.kts")
}

fun ConnektScript.startTemplate(template: Template) {
    val fileEditorManager = FileEditorManager.getInstance(project)
    val editors = fileEditorManager.openFile(ktFile.virtualFile, true)

    // firstIsInstance throws if none of the opened editors is a TextEditor.
    editors
        .firstIsInstance<TextEditor>()
        .editor
        .run {
            document
            startTemplate(template, this)
        }
}

fun ConnektScript.startTemplate(template: Template, editor: Editor) {
    val psiDocumentManager = PsiDocumentManager.getInstance(project)
    // The deferral lets ktFile.endOffset reflect the committed text before the caret moves, and
    // smartInvokeLater then waits until the project leaves dumb mode before starting the template.
    psiDocumentManager.performLaterWhenAllCommitted {
        editor.caretModel.moveToOffset(ktFile.endOffset)
        editor.scrollingModel.scrollToCaret(ScrollType.CENTER)

        DumbService.getInstance(project).smartInvokeLater {
            TemplateManager.getInstance(ktFile.project).startTemplate(editor, template)
        }
    }
}
