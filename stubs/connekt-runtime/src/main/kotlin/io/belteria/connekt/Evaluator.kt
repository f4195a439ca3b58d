// Stand-in for the Connekt runtime's command line: compiles a Connekt script and runs, prints as curl or only compiles it.
package io.belteria.connekt

import java.io.File
import java.security.MessageDigest
import kotlin.script.experimental.api.ResultValue
import kotlin.script.experimental.api.ResultWithDiagnostics
import kotlin.script.experimental.api.ScriptDiagnostic
import kotlin.script.experimental.api.compilerOptions
import kotlin.script.experimental.host.ScriptingHostConfiguration
import kotlin.script.experimental.host.toScriptSource
import kotlin.script.experimental.jvm.compilationCache
import kotlin.script.experimental.jvm.defaultJvmScriptingHostConfiguration
import kotlin.script.experimental.jvm.dependenciesFromCurrentContext
import kotlin.script.experimental.jvm.jvm
import kotlin.script.experimental.jvmhost.BasicJvmScriptingHost
import kotlin.script.experimental.jvmhost.CompiledScriptJarsCache
import kotlin.script.experimental.jvmhost.createJvmCompilationConfigurationFromTemplate
import kotlin.script.experimental.jvmhost.createJvmEvaluationConfigurationFromTemplate
import kotlin.system.exitProcess

const val CONNEKT_VERSION = "0.1.0"

private val VALUE_OPTIONS = setOf("--script", "--request-number", "--request-name", "--env-name", "--execution-mode", "--output")
private val FLAGS = setOf("--debug-log", "--compilation-cache", "--no-compilation-cache", "--kotlin-power-assert", "--version")

private class UsageError(message: String) : Exception(message)

fun main(args: Array<String>) {
    System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host")
    val code = try {
        evaluate(args)
    } catch (e: UsageError) {
        System.err.println("Error: ${e.message}")
        2
    }
    exitProcess(code)
}

private fun parse(args: Array<String>): Map<String, String> {
    val options = linkedMapOf<String, String>()
    var i = 0
    while (i < args.size) {
        val arg = args[i++]
        val key = arg.substringBefore('=')
        when (key) {
            in FLAGS -> options[key] = ""
            in VALUE_OPTIONS -> options[key] = if ('=' in arg) arg.substringAfter('=') else args.getOrNull(i++) ?: throw UsageError("$key needs a value")
            else -> throw UsageError("Unknown argument '$arg'")
        }
    }
    return options
}

private fun evaluate(args: Array<String>): Int {
    val options = parse(args)
    if ("--version" in options) {
        println(CONNEKT_VERSION)
        return 0
    }
    val script = File(options["--script"] ?: throw UsageError("--script=PATH is required"))
    val mode = options["--execution-mode"]?.let { value ->
        Mode.entries.firstOrNull { it.name == value.uppercase() } ?: throw UsageError("Unknown execution mode '$value'")
    } ?: Mode.DEFAULT
    val output = options["--output"]
    if (output != null && output != "json" && output != "text") throw UsageError("Unknown output format '$output'")
    val settings = Settings(
        script = script,
        envName = options["--env-name"],
        mode = mode,
        json = output == "json",
        debug = "--debug-log" in options,
        number = options["--request-number"]?.let { it.toIntOrNull()?.takeIf { n -> n > 0 } ?: throw UsageError("Invalid request number '$it'") },
        name = options["--request-name"],
    )
    Engine.start(settings)
    Engine.debug("Connekt $CONNEKT_VERSION: script $script, mode $mode, environment ${settings.envName ?: "<none>"}")
    if (!script.isFile) {
        System.err.println("Error: script file $script is not found")
        return 1
    }

    val runtimeJar = File(Connekt::class.java.protectionDomain.codeSource.location.toURI())
    val powerAssert = "--kotlin-power-assert" in options
    val hostConfiguration = ScriptingHostConfiguration(defaultJvmScriptingHostConfiguration) {
        if ("--compilation-cache" in options && "--no-compilation-cache" !in options) {
            val cacheDir = File(System.getProperty("user.home"), ".connekt/cache")
            // A rebuilt runtime must not reuse scripts compiled against the one before, nor a script compiled
            // without power assert be reused with it.
            val runtimeBuilt = runtimeJar.lastModified()
            jvm {
                compilationCache(CompiledScriptJarsCache { source, _ ->
                    val hash = MessageDigest.getInstance("SHA-256").digest((CONNEKT_VERSION + runtimeBuilt + powerAssert + source.text).toByteArray())
                    File(cacheDir.apply { mkdirs() }, hash.joinToString("") { "%02x".format(it) } + ".jar")
                })
            }
        }
    }
    val host = BasicJvmScriptingHost(hostConfiguration)
    val compilationConfiguration = createJvmCompilationConfigurationFromTemplate<Connekt> {
        jvm { dependenciesFromCurrentContext(wholeClasspath = true) }
        if (powerAssert) {
            val plugin = File(runtimeJar.parentFile, "plugins/kotlin-power-assert-compiler-plugin.jar")
            compilerOptions("-Xplugin=$plugin", "-P", "plugin:org.jetbrains.kotlin.powerassert:function=kotlin.assert")
        }
    }
    val started = System.currentTimeMillis()
    val compiled = host.runInCoroutineContext { host.compiler(script.toScriptSource(), compilationConfiguration) }
    Engine.debug("compiled in ${System.currentTimeMillis() - started} ms")
    val diagnostics = compiled.reports.filter { it.severity >= ScriptDiagnostic.Severity.WARNING }.map { report ->
        val position = report.location?.start?.let { ":${it.line}:${it.col}" } ?: ""
        "${report.severity} ${script.name}$position: ${report.message}" + (report.exception?.let { " ($it)" } ?: "")
    }
    if (mode == Mode.COMPILE_ONLY) {
        diagnostics.forEach { Engine.out.println(it) }
        Engine.out.println(if (compiled is ResultWithDiagnostics.Success) "Compilation succeeded" else "Compilation failed")
        return if (compiled is ResultWithDiagnostics.Success) 0 else 1
    }
    val compiledScript = when (compiled) {
        is ResultWithDiagnostics.Success -> compiled.value
        is ResultWithDiagnostics.Failure -> {
            diagnostics.forEach { System.err.println(it) }
            return 1
        }
    }
    diagnostics.forEach { Engine.debug(it) }

    return try {
        val evaluationConfiguration = createJvmEvaluationConfigurationFromTemplate<Connekt>()
        when (val evaluated = host.runInCoroutineContext { host.evaluator(compiledScript, evaluationConfiguration) }) {
            is ResultWithDiagnostics.Failure -> {
                evaluated.reports.forEach { System.err.println("${it.severity}: ${it.message}" + (it.exception?.let { e -> " ($e)" } ?: "")) }
                return 1
            }
            is ResultWithDiagnostics.Success -> (evaluated.value.returnValue as? ResultValue.Error)?.error?.let { if (it !is StopScript) throw it }
        }
        Engine.finish()
        0
    } catch (e: Throwable) {
        System.err.println("Error in script: ${e.message ?: e}")
        e.stackTrace.filter { it.fileName?.endsWith(".connekt.kts") == true }.forEach { System.err.println("\tat ${it.fileName}:${it.lineNumber}") }
        if (settings.debug) e.printStackTrace()
        1
    }
}
