/*
 * Reads and edits Connekt environment JSON files that sit next to a script, treating each
 * top-level property of the file's root object as one environment. ConnektEnvironmentFile reaches
 * the JSON PSI through a smart pointer, lists environments, inserts a new environment through a
 * live editor template, and seeds empty entries from another storage. The top-level helpers find
 * the public "connekt.env.json" and private "connekt.private.env.json" files in the script's
 * directory, merge them into an aggregate storage, and create them on demand. They can also append
 * the private file's path to the VCS root's .gitignore. Lookups need the read lock, and the
 * creating helpers need the write lock.
 */
package io.belteria.connekt.intellij.script

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.ConstantNode
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.ide.util.EditorHelper
import com.intellij.json.psi.JsonElementGenerator
import com.intellij.json.psi.JsonFile
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonPsiUtil
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.createSmartPointer
import com.intellij.psi.util.startOffset
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.text.UniqueNameGenerator

import io.belteria.connekt.intellij.toolbar.ConnektScriptEnvironment
import io.belteria.connekt.intellij.toolbar.JsonConnektScriptEnvironment
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.findFile
import com.intellij.openapi.vfs.findOrCreateFile
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import org.jetbrains.kotlin.idea.core.util.toPsiFile

class ConnektEnvironmentFile(
   jsonFile: JsonFile
): ConnektEnvironmentStorage {

    /**
     * The smart pointer keeps the file reachable across reparses; the jsonFile getter dereferences
     * it with !!, so it throws once the element is gone.
     */
    private val filePointer = jsonFile.createSmartPointer()

    private val jsonFile: JsonFile
        get() = filePointer.element!!

    /**
     * Inside this initializer, jsonFile is the constructor parameter, so the project is captured
     * once at construction.
     */
    private val project = jsonFile.project

    @RequiresReadLock
    override fun environments(): List<ConnektScriptEnvironment> {
        // A root that is missing or is not an object (for example an array) yields no
        // environments; otherwise each property becomes one environment in document order.
        val properties = (jsonFile.topLevelValue as? JsonObject)?.propertyList ?: return emptyList()
        return properties.map { JsonConnektScriptEnvironment(it) }
    }

    /**
     * Opens the file in an editor and makes sure a root object exists. It then inserts an editable
     * block before the root's closing brace and passes the final environment name to onComplete
     * when the template ends. With the defaults it inserts "env": { "key": "value" }.
     */
    fun runAddEnvironmentTemplate(
        envName: String = "env",
        properties: List<EnvPropertyTemplate> = listOf(
            EnvPropertyTemplate(
                name = "key",
                valueExpression = ConstantNode("\"value\"")
            )
        ),
        onComplete: (envName: String?) -> Unit = {}
    ) {
        val editor = EditorHelper.openInEditor(jsonFile, true, true) as? TextEditor
        val currentEditor = editor?.editor ?: error("Could not open ${jsonFile.virtualFile.path}")

        // Commits pending PSI changes to the document before its offsets are read and before the
        // template edits it.
        PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(currentEditor.document)

        val topObject = getOrCreateTopObject()

        val caretModel = currentEditor.caretModel

        // The last child of a JSON object is its closing brace, so the new text lands after the
        // last existing property.
        caretModel.moveToOffset(topObject.lastChild.startOffset)

        val usedEnvNames = topObject.propertyList.map { it.name }.toSet()

        // If "env" is already a property name, a numbered variant not in usedEnvNames is chosen
        // instead.
        val envName = UniqueNameGenerator.generateUniqueName(envName) { it !in usedEnvNames }

        val template = TemplateManager.getInstance(project).createTemplate("", "")

        // A leading comma is needed only when properties already exist; otherwise the JSON would
        // be invalid.
        if (topObject.propertyList.isNotEmpty()) {
            template.addTextSegment(",")
        }
        template.addTextSegment("\n")
        template.addTextSegment("\"")
        // This variable's name is used again later to read back the name the user finally typed.
        template.addVariable(ENV_NAME_VAR, ConstantNode(envName), true)
        template.addTextSegment("\": {\n")


        properties.forEachIndexed { index, property ->
            addPropertySegment(template, index, property)
        }

        // The caret ends after all property fields, just before the new object's closing brace.
        template.addEndVariable()
        template.addTextSegment("}\n")
        template.isToReformat = true

        // getOrCreateTopObject may have written a new root object, so the document is synced again
        // before the template starts.
        PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(currentEditor.document)

        TemplateManager.getInstance(project).startTemplate(currentEditor, template, object: TemplateEditingAdapter() {
            // templateFinished receives no TemplateState, so the name is captured in
            // beforeTemplateFinished; it stays null if no value was read.
            private var _envName: String? = null

            override fun beforeTemplateFinished(state: TemplateState, template: Template?, brokenOff: Boolean) {
                _envName = state.getVariableValue(ENV_NAME_VAR)?.text
            }

            override fun templateFinished(template: Template, brokenOff: Boolean) {
                onComplete(_envName)
            }
        })
    }

    /**
     * Emits one line per property, with separately editable key and value cells. For example,
     * index 0 with name "key" gives `  "key": "value"` followed by a newline, and index 1 starts
     * with the comma.
     */
    private fun addPropertySegment(
        template: Template,
        propertyIndex: Int,
        property: EnvPropertyTemplate
    ) {
        // Each property after the first is separated from the one before it by a comma.
        template.addTextSegment(if (propertyIndex > 0) ",  \"" else "  \"")
        // Variable names carry the index, so each property gets distinct key/value variables.
        template.addVariable("key$propertyIndex", ConstantNode(property.name), true)
        template.addTextSegment("\": ")
        template.addVariable("value$propertyIndex", property.valueExpression, true)
        template.addTextSegment("\n")

    }

    /**
     * Returns the existing root object; otherwise it appends an empty object in its own write
     * command and reads it back.
     */
    private fun getOrCreateTopObject(): JsonObject {
        val topObject = jsonFile.topLevelValue
        if (topObject is JsonObject) {
            return topObject
        }

        WriteCommandAction.runWriteCommandAction(project) {
            val generator = JsonElementGenerator(project)
            jsonFile.add(generator.createObject(""))
        }

        return jsonFile.topLevelValue as JsonObject
    }

    /**
     * Unlike jsonFile, this yields null rather than throwing when the pointed file is gone.
     */
    val virtualFile: VirtualFile?
        get() = filePointer.element?.virtualFile

    fun isWritable(): Boolean = virtualFile?.isWritable ?: false

    /**
     * Copies only the environment names, each as an empty object. When the source has none,
     * nothing is written and no root object is created.
     */
    fun initializeFrom(storage: ConnektEnvironmentStorage) {
        val envNames = storage.environments().map { it.name }

        if (envNames.isEmpty()) {
            return
        }

        val jsonGenerator = JsonElementGenerator(project)
        val topObject = getOrCreateTopObject()

        WriteCommandAction.runWriteCommandAction(project) {
            envNames.forEach {
                val emptyObject = jsonGenerator.createProperty(it, "{}")
                JsonPsiUtil.addProperty(topObject, emptyObject, false)
            }
        }
    }

    companion object {
        private const val ENV_NAME_VAR = "env"
    }
}


/**
 * Fails with an error, instead of returning null, when the file has no PSI or is not JSON.
 */
fun VirtualFile.toConnektEnvironmentFile(project: Project): ConnektEnvironmentFile {
    val psiFile = toPsiFile(project)
        ?: error("Cannot find PSI file for $path")
    val jsonFile =
        (psiFile as? JsonFile)
            ?: error("Requested file is not a json file")
    return ConnektEnvironmentFile(jsonFile)
}


@RequiresReadLock
fun ConnektEnvironmentStorage.findEnvironment(name: String): ConnektScriptEnvironment? {
    // Returns the first environment with an exactly equal name, or null.
    return environments().find { it.name == name }
}

@RequiresReadLock
fun ConnektScript.environmentStorageAsFile(): ConnektEnvironmentFile? {
    // Looks only in the script's own directory, not in parent directories.
    return containingDir()
        .findFile("connekt.env.json")
        ?.toConnektEnvironmentFile(project)
}

@RequiresReadLock
fun ConnektScript.privateEnvironmentStorageAsFile(): ConnektEnvironmentFile? {
    return containingDir()
        .findFile("connekt.private.env.json")
        ?.toConnektEnvironmentFile(project)
}

/**
 * Either file may be absent; the aggregate receives null for a missing one.
 */
@RequiresReadLock
fun ConnektScript.environmentStorage(): ConnektEnvironmentStorage? {
    val containingDir = containingDir()

    val publicStorage = containingDir.findFile("connekt.env.json")
        ?.toConnektEnvironmentFile(project)

    val privateStorage = containingDir.findFile("connekt.private.env.json")
        ?.toConnektEnvironmentFile(project)

    // No storage at all when neither file exists.
    if (publicStorage == null && privateStorage == null) return null
    return ConnektAggregateEnvironmentStorage(
        publicStorage,
        privateStorage,
    )
}


@RequiresWriteLock
fun ConnektScript.createEnvironmentFile(): ConnektEnvironmentFile {
    val containingDir = containingDir()
    // Returns the existing file if there is one; a new file is empty, so it lists no environments
    // until a root object is added.
    return containingDir.findOrCreateFile("connekt.env.json")
        .toConnektEnvironmentFile(project)
}

/**
 * The returned flag is true only when the file was newly created; an existing private file is
 * returned unchanged.
 */
@RequiresWriteLock
fun ConnektScript.createPrivateEnvironmentFile(): PrivateEnvironmentFileResult {
    val containingDir = containingDir()
    
    val existingPrivateFile = containingDir.findFile("connekt.private.env.json")
        ?.toConnektEnvironmentFile(project)
    if (existingPrivateFile != null) {
        return PrivateEnvironmentFileResult(existingPrivateFile, false)
    }
    
    val createdFile = containingDir.findOrCreateFile("connekt.private.env.json")
        .toConnektEnvironmentFile(project)
    
    val publicFile = environmentStorageAsFile()
    
    // Seed the new private file with the public environments
    if (publicFile != null) {
        createdFile.initializeFrom(publicFile)
    }
    
    return PrivateEnvironmentFileResult(createdFile, true)
}


@RequiresWriteLock
fun ConnektScript.addPrivateEnvToGitIgnore() {
    val containingDir = containingDir()
    val privateFile = containingDir.findFile("connekt.private.env.json") ?: return
    addFileToRootGitIgnore(project, privateFile)
}

/**
 * Adds a root-anchored entry for the file. For example, root/api/connekt.private.env.json gives
 * "/api/connekt.private.env.json". It returns silently when the file is under no VCS root.
 */
@RequiresWriteLock
fun addFileToRootGitIgnore(project: Project, file: VirtualFile) {
    val vcsManager = ProjectLevelVcsManager.getInstance(project)
    val vcsRoot = vcsManager.getVcsRootFor(file) ?: return
    
    // .gitignore is created at the VCS root if it does not exist yet.
    val gitIgnoreFile = vcsRoot.findOrCreateFile(".gitignore")
    
    val filePath = VfsUtil.getRelativePath(file, vcsRoot) ?: return
    val gitIgnorePattern = "/$filePath"
    
    val currentContent = VfsUtil.loadText(gitIgnoreFile)
    val lines = currentContent.lines()
    

    // Only a trimmed exact match counts, so an equivalent wildcard or unanchored entry does not
    // stop the append.
    val patternExists = lines.any { line ->
        line.trim() == gitIgnorePattern
    }
    
    if (!patternExists) {
        val newContent = buildString {
            append(currentContent)
            // Without this separator the pattern would be glued onto the last existing line; an
            // empty file just gets the pattern as its first line.
            if (currentContent.isNotEmpty() && !currentContent.endsWith("\n")) {
                append("\n")
            }
            append(gitIgnorePattern)
            append("\n")
        }
        VfsUtil.saveText(gitIgnoreFile, newContent)
    }
}

/**
 * Reports the change list manager's ignore status, which covers any ignore rule, not only entries
 * added above.
 */
fun isFileIgnoredByVcs(project: Project, file: VirtualFile): Boolean {
    val changeListManager = ChangeListManager.getInstance(project)
    return changeListManager.isIgnoredFile(file)
}

/**
 * Uses the parent of the script's file and errors when it has none.
 */
private fun ConnektScript.containingDir(): VirtualFile {
    return this.ktFile.containingFile.virtualFile.parent
        ?: error("Could not find script containing directory")
}
