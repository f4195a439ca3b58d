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
import javax.swing.Icon

object FileTemplates {
    private const val DIR = "fileTemplates/internal"

    private class Internal(private val extension: String, private val text: String) : FileTemplate {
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
            return Internal(file.removePrefix("$name.").removeSuffix("ft").removeSuffix("."), text.replace("\r\n", "\n"))
        }
        error("no file template $DIR/$name.*.ft")
    }

    /** Creates NAME.EXT in [dir] with the template's text (${NAME} filled in) and opens it when asked. */
    @JvmStatic
    fun create(name: String, template: FileTemplate, dir: PsiDirectory, openFile: Boolean): PsiFile? {
        val ext = template.extension
        val fileName = if (ext.isEmpty() || name.endsWith(".$ext")) name else "$name.$ext"
        // Only ${NAME} is substituted; other variables and Velocity directives stay in the text as
        // written, unlike the platform's file templates, which are rendered by Velocity.
        val text = template.text.replace("\${NAME}", fileName.removeSuffix(".$ext"))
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

/** CreateFileFromTemplateDialog.Builder, headless: prints the dialog and takes the name (field `Name` or #1) from an answer. */
class NewFileDialog(private val project: Project) : CreateFileFromTemplateDialog.Builder {
    private var title: String? = null
    private var templateName = ""

    override fun setTitle(title: String?) = apply { this.title = title }

    /**
     * Each kind replaces the previous one, so only the last template name is used, while the
     * platform's builder lists every kind for the user to choose from.
     */
    override fun addKind(kind: String, icon: Icon?, templateName: String) = apply { this.templateName = templateName }

    override fun <T : PsiElement> show(creator: CreateFileFromTemplateDialog.FileCreator<T>): T? {
        Ui.show("dialog: $title")
        Ui.show("  #1 Name: \"\"")
        Ui.show("  [OK] [Cancel]")
        val fields = Dialogs.take("dialog")?.takeIf { it.isOk }?.fields?.toMap()
        val name = fields?.let { (it["Name"] ?: it["#1"] ?: "").trim() }
        if (name.isNullOrEmpty()) {
            if (name != null) Ui.show("  error: the name is empty")
            Ui.show("  closed: Cancel")
            return null
        }
        Ui.show("  closed: OK")
        return WriteCommandAction.writeCommandAction(project).withName(creator.getActionName(name, templateName))
            .compute<T?, RuntimeException> { creator.createFile(name, templateName) }
    }
}

/** `<defaultLiveTemplates file="/liveTemplates/X.xml"/>` */
class LiveTemplatesFileBean {
    @JvmField
    @Attribute("file")
    var file: String = ""
}

/** `<internalFileTemplate name="X"/>`: the resource fileTemplates/internal/X.ext.ft */
class InternalFileTemplateBean {
    @JvmField
    @Attribute("name")
    var name: String = ""
}
