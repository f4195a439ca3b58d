// Stand-in IDE: the typed-command shell: boots the IDE, opens a folder, then runs commands read from stdin on the EDT.
package standin

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.Path
import kotlin.system.exitProcess

/** Adds shell commands: each area lists its implementation as a `<shellCommands implementation=.../>` extension (ns `standin`). */
interface ShellCommands {
    fun register()
}

object Shell {
    private class Command(val help: String, val run: (List<String>) -> Unit)

    private val commands = LinkedHashMap<String, Command>()
    private var registered = false
    private var quit = false

    /** The text after the command name of the command being run, spaces kept. */
    var rest: String = ""
        private set

    /** Adds a command; [run] gets the words after the command name. */
    fun command(name: String, help: String, run: (List<String>) -> Unit) {
        commands[name] = Command(help, run)
    }

    @Synchronized
    private fun registerAll() {
        if (registered) return
        registered = true
        command("help", "lists the commands") { commands.forEach { (n, c) -> Ui.show("$n: ${c.help}") } }
        command("open", "open DIR: opens DIR as the project") { Ide.openProject(Path.of(rest)); Ui.show("opened ${Ide.project.basePath}") }
        command("quit", "leaves the shell") { quit = true }
        command("wait", "wait SECONDS: lets time pass while the IDE works on (e.g. a debounced background compile)") { args ->
            Ide.background { Thread.sleep((args.firstOrNull()?.toDoubleOrNull() ?: 1.0).times(1000).toLong()) }
        }
        ExtensionPointName<ShellCommands>("standin.shellCommands").extensionList.forEach { it.register() }
    }

    /** Runs one command line on the EDT and waits until the IDE is idle; false after `quit`. */
    fun execute(line: String): Boolean {
        Ide.boot()
        registerAll()
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("#")) return true
        val name = text.substringBefore(' ')
        val command = commands[name] ?: return true.also { Ui.show("unknown command $name (try help)") }
        try {
            Ide.onEdt {
                rest = text.substringAfter(' ', "").trim()
                command.run(rest.split(' ').filter(String::isNotEmpty))
            }
            Ide.waitForIdle()
            // like the IDE's autosave when idle: the files on disk follow the editors
            Ide.onEdt { FileDocumentManager.getInstance().saveAllDocuments() }
        } catch (e: Throwable) {
            Ui.show("error: ${e.message ?: e}")
            if (System.getProperty("standin.trace") != null) e.printStackTrace()
        }
        return !quit
    }

    /** `standin.Shell [--runner-dir DIR] [--internal] DIR` */
    @JvmStatic
    fun main(args: Array<String>) {
        var dir: String? = null
        val it = args.iterator()
        while (it.hasNext()) when (val a = it.next()) {
            "--runner-dir" -> System.setProperty("connekt.runner.dir", it.next())
            "--internal" -> Ide.internalMode = true
            else -> dir = a
        }
        Ide.boot()
        execute("open ${Path.of(dir ?: ".").toAbsolutePath().normalize()}")
        val interactive = System.console() != null
        val input = System.`in`.bufferedReader()
        while (true) {
            if (interactive) print("> ").also { System.out.flush() }
            val line = input.readLine() ?: break
            if (!interactive && line.isNotBlank()) println("> $line")
            if (!execute(line)) break
        }
        exitProcess(0)
    }
}
