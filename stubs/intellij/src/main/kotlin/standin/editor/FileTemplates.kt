// Stand-in IDE: internal file templates, files made from them, the headless New File dialog, and the beans of the template extension points.
package standin.editor

import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.xmlb.annotations.Attribute
import standin.Ui
import standin.ui.Dialogs
import java.io.IOException
import java.net.JarURLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.swing.Icon

object FileTemplates {
    private const val DIR = "fileTemplates/internal"

    private class Internal(private val name: String, private val extension: String, private val text: String) : FileTemplate {
        override fun getName() = name
        override fun getText() = text
        override fun getExtension() = extension
    }

    /** The template NAME from fileTemplates/internal/NAME.EXT.ft (or NAME.ft) among the classpath's resources. */
    @JvmStatic
    fun load(name: String): FileTemplate {
        val loader = FileTemplates::class.java.classLoader
        for (url in loader.getResources(DIR).toList()) {
            val files = if (url.protocol == "jar") {
                (url.openConnection() as JarURLConnection).jarFile.entries().toList().map { it.name.substringAfterLast('/') }
            } else {
                Files.list(Path.of(url.toURI())).use { s -> s.map { it.fileName.toString() }.toList() }
            }
            val file = files.firstOrNull { it.startsWith("$name.") && it.endsWith(".ft") } ?: continue
            val text = loader.getResourceAsStream("$DIR/$file")!!.use { String(it.readAllBytes()) }
            return Internal(name, file.removePrefix("$name.").removeSuffix("ft").removeSuffix("."), text.replace("\r\n", "\n"))
        }
        error("no file template $DIR/$name.*.ft")
    }

    /** Creates NAME.EXT in [dir] with the template's text (${NAME}, ${USER}, ${DATE}... filled in); opens it when asked. */
    @JvmStatic
    fun create(name: String?, template: FileTemplate, dir: PsiDirectory, openFile: Boolean): PsiFile? {
        val ext = template.extension
        val given = name ?: "untitled"
        val fileName = if (ext.isEmpty() || given.endsWith(".$ext")) given else "$given.$ext"
        val now = LocalDateTime.now()
        val props = mapOf(
            "NAME" to fileName.removeSuffix(".$ext"), "USER" to System.getProperty("user.name"), "PROJECT_NAME" to dir.project.name,
            "DATE" to now.toLocalDate().toString(), "TIME" to now.format(DateTimeFormatter.ofPattern("HH:mm")), "YEAR" to now.year.toString(),
        )
        val text = Regex("""\$\{(\w+)}|\$(\w+)""").replace(template.text) { m ->
            props[m.groupValues[1].ifEmpty { m.groupValues[2] }] ?: m.value
        }
        if (dir.virtualFile.findChild(fileName) != null) {
            Ui.show("error: $fileName already exists in ${dir.virtualFile.path}")
            return null
        }
        val file: VirtualFile = try {
            WriteAction.compute<VirtualFile, IOException> {
                dir.virtualFile.createChildData(FileTemplates, fileName).also { VfsUtil.saveText(it, text) }
            }
        } catch (e: IOException) {
            Ui.show("error: cannot create $fileName: ${e.message}")
            return null
        }
        if (openFile) FileEditorManager.getInstance(dir.project).openFile(file, true)
        return PsiManager.getInstance(dir.project).findFile(file)
    }
}

/** CreateFileFromTemplateDialog.Builder, headless: prints the dialog and takes the name (field `Name` or #1) and kind from an answer. */
class NewFileDialog(private val project: Project) : CreateFileFromTemplateDialog.Builder {
    private var title = "New File"
    private val kinds = mutableListOf<Pair<String, String>>()

    override fun setTitle(title: String?) = apply { this.title = title ?: this.title }

    override fun addKind(kind: String, icon: Icon?, templateName: String) = apply { kinds += kind to templateName }

    override fun <T : PsiElement> show(errorTitle: String, selectedItem: String?, creator: CreateFileFromTemplateDialog.FileCreator<T>): T? {
        Ui.show("dialog: $title")
        Ui.show("  #1 Name: \"\"")
        if (kinds.size > 1) Ui.show("  Kind: " + kinds.joinToString(", ") { it.first })
        Ui.show("  [OK] [Cancel]")
        val answer = Dialogs.take("dialog")?.takeIf { it.isOk }
        if (answer == null) {
            Ui.show("  closed: Cancel")
            return null
        }
        val fields = answer.fields.toMap()
        val name = (fields["Name"] ?: fields["#1"] ?: answer.fields.firstOrNull()?.second ?: "").trim()
        val kind = kinds.firstOrNull { it.first == (fields["Kind"] ?: fields["#2"]) } ?: kinds.firstOrNull() ?: ("" to "")
        if (name.isEmpty()) {
            Ui.show("  error: the name is empty")
            Ui.show("  closed: Cancel")
            return null
        }
        Ui.show("  closed: OK")
        val create = { creator.createFile(name, kind.second) }
        return if (creator.startInWriteAction()) {
            WriteCommandAction.writeCommandAction(project).withName(creator.getActionName(name, kind.second)).compute<T?, RuntimeException>(create)
        } else {
            create()
        }
    }
}

/** `<defaultLiveTemplates file="/liveTemplates/X.xml"/>` */
class LiveTemplatesFileBean {
    @JvmField
    @Attribute("file")
    var file: String = ""

    @JvmField
    @Attribute("hidden")
    var hidden: Boolean = false
}

/** `<internalFileTemplate name="X"/>`: the resource fileTemplates/internal/X.ext.ft */
class InternalFileTemplateBean {
    @JvmField
    @Attribute("name")
    var name: String = ""

    @JvmField
    @Attribute("subject")
    var subject: String? = null
}
