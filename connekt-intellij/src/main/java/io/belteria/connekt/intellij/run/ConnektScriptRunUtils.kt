/*
 * Finds request-builder function names by reading the Connekt runner JARs with ASM. Every method
 * carrying the RequestBuilderCall annotation adds its name. The scan runs once, lazily, on first
 * access to requestBuilderFunctionNames, and the result is kept for the object's lifetime. A fixed
 * list of HTTP verbs and builder names is used instead in three cases: the JARs can't be listed,
 * there are none, or no annotated method is found.
 */
package io.belteria.connekt.intellij.run

import io.belteria.connekt.intellij.script.ConnektArtifactsProvider
import java.io.File
import java.util.jar.JarFile
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

object ConnektScriptRunUtils {

    val connektRunnerJars: List<File>
        get() = ConnektArtifactsProvider.instance.connektRunnerJars

    private val HARDCODED_REQUEST_BUILDER_FUNCTION_NAMES = setOf(
        "GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "TRACE", "OPTIONS", "request", "useCase", "oauth"
    )

    /**
     * Kotlin's lazy defaults to synchronized mode, so concurrent first reads still run the scan
     * only once.
     */
    val requestBuilderFunctionNames: Set<String> by lazy { scanRequestBuilderFunctionNames() }

    private fun scanRequestBuilderFunctionNames(): Set<String> {
        val jars = try {
            connektRunnerJars
        } catch (_: Exception) {
            return HARDCODED_REQUEST_BUILDER_FUNCTION_NAMES
        }
        if (jars.isEmpty()) return HARDCODED_REQUEST_BUILDER_FUNCTION_NAMES

        // ASM reports annotations by JVM descriptor; for example, the name
        // io.belteria.connekt.RequestBuilderCall becomes Lio/belteria/connekt/RequestBuilderCall;.
        val annotationInternalName = "io.belteria.connekt.RequestBuilderCall".replace('.', '/')
        val annotationDescriptor = "L$annotationInternalName;"
        val names = mutableSetOf<String>()

        for (jar in jars) {
            if (!jar.exists()) continue
            // If a JAR fails mid-read, the rest of it is skipped, but names already added from it
            // stay in the set.
            try {
                JarFile(jar).use { jarFile ->
                    if (jarFile.getEntry("$annotationInternalName.class") == null) return@use
                    for (entry in jarFile.entries()) {
                        if (!entry.name.endsWith(".class")) continue
                        val reader = ClassReader(jarFile.getInputStream(entry))
                        reader.accept(object : ClassVisitor(Opcodes.ASM9) {
                            override fun visitMethod(
                                access: Int, name: String, descriptor: String,
                                signature: String?, exceptions: Array<out String>?,
                            ): MethodVisitor = object : MethodVisitor(Opcodes.ASM9) {
                                override fun visitAnnotation(desc: String, visible: Boolean): AnnotationVisitor? {
                                    // Only the bare method name is stored, so overloads and
                                    // same-named methods in different classes become one entry.
                                    if (desc == annotationDescriptor) names.add(name)
                                    return super.visitAnnotation(desc, visible)
                                }
                            }
                        }, ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)
                    }
                }
            } catch (_: Exception) {
                // skip unreadable JARs
            }
        }

        return names.ifEmpty { HARDCODED_REQUEST_BUILDER_FUNCTION_NAMES }
    }
}
