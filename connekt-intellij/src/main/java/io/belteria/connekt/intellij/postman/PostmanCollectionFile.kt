/*
 * Decides whether a file is a Postman collection by reading its text through the PSI and parsing
 * it as JSON.
 */
package io.belteria.connekt.intellij.postman

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * True for a .json file whose "info" object carries a Postman id or a Postman collection schema.
 */
fun isPostmanCollectionFile(file: VirtualFile, project: Project): Boolean {
    // The cheap name check runs before any text is read.
    if (file.isDirectory || !file.name.endsWith(".json")) return false
    val text = PsiManager.getInstance(project).findFile(file)?.text ?: return false
    // Invalid JSON, a root that isn't an object, or an absent or non-object info all give false
    // rather than an exception.
    val info = runCatching { Json.parseToJsonElement(text) }.getOrNull()
        ?.let { it as? JsonObject }
        ?.get("info") as? JsonObject
        ?: return false
    // An absent or non-primitive schema becomes empty, so only _postman_id can match then.
    val schema = (info["schema"] as? JsonPrimitive)?.content.orEmpty()
    return info.containsKey("_postman_id") || schema.contains("getpostman.com")
}
