// Stand-in IDE: version control answers from the real git of the opened folder.
package standin.misc

import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

internal object Git {
    /** Exit code and standard output of `git ARGS` run in [dir], or null when git cannot run. */
    fun run(dir: File, vararg args: String): Pair<Int, String>? = try {
        val process = ProcessBuilder(listOf("git", *args)).directory(dir)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.bufferedReader().readText()
        if (process.waitFor(20, TimeUnit.SECONDS)) process.exitValue() to out.trim() else null.also { process.destroy() }
    } catch (e: IOException) {
        null
    }

    /** The work tree holding [file], by `git rev-parse --show-toplevel`. */
    fun topLevel(file: VirtualFile?): File? {
        if (file == null || file.fileSystem !is LocalFileSystem) return null
        val dir = File(file.path).let { if (file.isDirectory) it else it.parentFile }
        val (code, out) = run(dir, "rev-parse", "--show-toplevel") ?: return null
        return if (code == 0 && out.isNotEmpty()) File(out) else null
    }
}

class GitVcsManager : ProjectLevelVcsManager() {
    override fun getVcsRootFor(file: VirtualFile?): VirtualFile? =
        Git.topLevel(file)?.let { LocalFileSystem.getInstance().refreshAndFindFileByIoFile(it) }
}

class GitChangeListManager : ChangeListManager() {
    override fun isIgnoredFile(file: VirtualFile): Boolean {
        if (file.fileSystem !is LocalFileSystem) return false
        val path = File(file.path)
        val dir = path.parentFile?.takeIf { it.isDirectory } ?: return false
        return Git.run(dir, "check-ignore", "-q", "--", path.name)?.first == 0
    }
}
