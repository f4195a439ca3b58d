package io.belteria.connekt.intellij.inlay

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileCachedValue
import com.intellij.openapi.vfs.getCachedValue
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.Path
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.reader

/**
 * Reads and removes properties from the connekt variables json storage.
 */
object ConnektVariablesStorageService {
    private val log = logger<ConnektVariablesStorageService>()
    private val prettyGson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Caches the parsed state on the VFS file. The stored value is a [ConnektVariables] object.
     */
    private val variablesKey = Key.create<VirtualFileCachedValue<ConnektVariables>>("connekt.variables")

    val storagePath: Path = Path(System.getProperty("user.home"), ".connekt", "storage", "variables.json")

    fun loadVariables(): ConnektVariables {
        // A missing or invalid storage file reads as no variables rather than an error.
        val file = LocalFileSystem.getInstance().findFileByNioFile(storagePath) ?: return ConnektVariables.EMPTY
        if (!file.isValid) return ConnektVariables.EMPTY

        return file.getCachedValue(variablesKey, true) { _, content ->
            parseConnektVariables(content)
        }
    }

    /**
     * Reads the storage's top-level object: each property becomes a summary, and each
     * "NAME#expiresAt" number (epoch milliseconds) the expiry of NAME. No content, or text that isn't
     * a JSON object, reads as no variables.
     */
    fun parseConnektVariables(content: CharSequence?): ConnektVariables {
        val root = content?.let { runCatching { JsonParser.parseString(it.toString()) }.getOrNull() }
        if (root == null || !root.isJsonObject) return ConnektVariables.EMPTY

        val summaries = mutableMapOf<String, ConnektVariableSummary>()
        val expirations = mutableMapOf<String, Long>()
        for ((name, value) in root.asJsonObject.entrySet()) {
            if (isExpirationKey(name)) {
                val expiresAt = value.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong
                if (expiresAt != null) expirations[name.removeSuffix("#expiresAt")] = expiresAt
            } else {
                summaries[name] = summarize(value)
            }
        }
        return ConnektVariables(summaries, expirations)
    }

    private fun summarize(value: JsonElement): ConnektVariableSummary {
        if (value.isJsonObject || value.isJsonArray) return ConnektVariableSummary.Composite
        // Strings are shown without quotes; numbers keep their written form (1.0 stays 1.0).
        val text = if (value.isJsonPrimitive && value.asJsonPrimitive.isString) value.asString else value.toString()
        // Only the first line is shown, cut at MAX_INLINE_LENGTH characters.
        val firstLine = text.lineSequence().first()
        val display = firstLine.take(MAX_INLINE_LENGTH)
        return ConnektVariableSummary.Primitive(display, truncated = display.length < text.length)
    }

    fun readFullValue(propertyName: String): String? {
        // Failures are logged and return null, the same result as an absent property.
        return runCatching { readFullValueOrThrow(propertyName) }
            .onFailure { log.debug("Can't read variable '$propertyName' from storage", it) }
            .getOrNull()
    }

    fun removeProperty(propertyName: String): Boolean =
        removeProperties(listOf(propertyName)) > 0

    /**
     * Removes the given top-level [propertyNames] (and their [expirationKey]s)
     * from the storage in a single atomic rewrite.
     * @return the number of properties actually removed
     */
    fun removeProperties(propertyNames: Collection<String>): Int {
        if (propertyNames.isEmpty() || !storagePath.exists()) return 0
        // The temp file sits in the storage directory so the later move stays on one filesystem
        // and can be atomic.
        val tmp = Files.createTempFile(storagePath.parent, "variables", ".json.tmp")
        return try {
            var removed = 0
            storagePath.reader().use { fileReader ->
                JsonReader(fileReader).use { reader ->
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) return@use
                    Files.newBufferedWriter(tmp).use { fileWriter ->
                        JsonWriter(fileWriter).use { writer ->
                            writer.setIndent("  ")
                            // The writer is closed when these blocks end, so the temp file is
                            // fully flushed before it is moved over the storage.
                            removed = rewriteStorageRemoving(reader, writer, propertyNames)
                        }
                    }
                }
            }
            // The storage is replaced only when something was actually removed; otherwise the
            // rewritten copy is thrown away.
            if (removed > 0) {
                moveAtomically(tmp, storagePath)
                refreshInVfs()
            }
            removed
        } catch (e: Exception) {
            // Any I/O or malformed-JSON failure is reported as 0 removed.
            log.debug("Can't rewrite variables json storage", e)
            0
        } finally {
            // After a successful move the temp path no longer exists, so this is a no-op.
            runCatching { tmp.deleteIfExists() }
        }
    }

    /**
     * Rewrites the top-level [reader] (a JSON object) into [writer], omitting the
     * given [propertyNames] (and their expiration keys). Streams, so the whole
     * file is never held in memory.
     * @return the number of removed top-level properties
     */
    internal fun rewriteStorageRemoving(
        reader: JsonReader,
        writer: JsonWriter,
        propertyNames: Collection<String>
    ): Int {
        // Each name brings its expiration key, e.g. "token" also removes "token#expiresAt"; the
        // set collapses duplicate names.
        val toRemove = propertyNames.flatMapTo(HashSet()) { listOf(it, expirationKey(it)) }
        var removed = 0
        reader.beginObject()
        writer.beginObject()
        while (reader.peek() != JsonToken.END_OBJECT) {
            val name = reader.nextName()
            if (name in toRemove) {
                reader.skipValue()
                // Only base properties are counted: removing "token" when both "token" and
                // "token#expiresAt" exist returns 1.
                if (!isExpirationKey(name)) removed++
            } else {
                writer.name(name)
                copyValue(reader, writer)
            }
        }
        reader.endObject()
        writer.endObject()
        return removed
    }

    /**
     * The storage is rewritten directly on disk, so the VFS is refreshed
     * explicitly to pick up the change.
     */
    fun refreshInVfs() {
        // If the file is gone after the rewrite, there is nothing to refresh.
        LocalFileSystem.getInstance().refreshAndFindFileByNioFile(storagePath)?.let { file ->
            VfsUtil.markDirtyAndRefresh(false, false, false, file)
        }
    }

    private fun readFullValueOrThrow(propertyName: String): String? {
        if (!storagePath.exists()) return null
        storagePath.reader().use { fileReader ->
            JsonReader(fileReader).use { reader ->
                if (reader.peek() != JsonToken.BEGIN_OBJECT) return null
                reader.beginObject()
                while (reader.peek() != JsonToken.END_OBJECT) {
                    val name = reader.nextName()
                    if (name == propertyName) {
                        // Parse the matched property value into a JsonElement
                        return formatValue(JsonParser.parseReader(reader))
                    } else {
                        // Skip the value, it's not interesting here
                        reader.skipValue()
                    }
                }
                // The property was not found in the file, but we still consumed the
                // whole top-level object, so close it cleanly.
                reader.endObject()
            }
        }

        return null
    }

    private fun formatValue(element: JsonElement): String =
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            // String values are returned without JSON quotes; everything else is pretty-printed
            // JSON.
            element.asString
        } else {
            prettyGson.toJson(element)
        }

    private fun copyValue(reader: JsonReader, writer: JsonWriter) {
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject(); writer.beginObject()
                while (reader.peek() != JsonToken.END_OBJECT) {
                    writer.name(reader.nextName())
                    copyValue(reader, writer)
                }
                reader.endObject(); writer.endObject()
            }
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray(); writer.beginArray()
                while (reader.peek() != JsonToken.END_ARRAY) copyValue(reader, writer)
                reader.endArray(); writer.endArray()
            }
            JsonToken.STRING -> writer.value(reader.nextString())
            // Keep the literal text so numbers retain their original form (e.g. 1.0).
            JsonToken.NUMBER -> writer.jsonValue(reader.nextString())
            JsonToken.BOOLEAN -> writer.value(reader.nextBoolean())
            JsonToken.NULL -> { reader.nextNull(); writer.nullValue() }
            else -> reader.skipValue()
        }
    }

    private fun moveAtomically(source: Path, target: Path) {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            // Fallback for filesystems without atomic moves; it still overwrites the existing
            // storage file.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private const val MAX_INLINE_LENGTH = 60

    private fun expirationKey(name: String): String = "$name#expiresAt"

    /**
     * The length check keeps a key that is exactly "#expiresAt" from counting as an expiration
     * key.
     */
    private fun isExpirationKey(name: String): Boolean =
        name.length > "#expiresAt".length && name.endsWith("#expiresAt")
}
