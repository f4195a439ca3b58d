/*
 * Resolves a classpath resource path through the receiver's class loader to a VirtualFile, and
 * returns null when the resource is absent.
 */
@file:JvmName("ClasspathExampleSetKt")

package io.belteria.connekt.intellij.examples

import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

internal fun Any.loadFileFromClasspath(path: String): VirtualFile? {
    val resource = javaClass.classLoader.getResource(path) ?: return null
    return VirtualFileManager.getInstance().refreshAndFindFileByUrl(VfsUtilCore.convertFromUrl(resource))
}
