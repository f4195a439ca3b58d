/*
 * Registers a scalar file-based index that gives every file passing the connekt input filter the
 * single key "connekt.file", so a lookup by that key lists the indexed connekt files. The index
 * does not depend on file content, so only the filter and the file name decide which files are
 * included.
 */
package io.belteria.connekt.intellij.index

import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.ScalarIndexExtension
import com.intellij.util.io.EnumeratorStringDescriptor
import com.intellij.util.io.KeyDescriptor

import io.belteria.connekt.intellij.script.isConnektFile
import io.belteria.connekt.intellij.script.isConnektFileName

class ConnektFileIndex : ScalarIndexExtension<String>() {
    override fun getName(): ID<String, Void> = INDEX_NAME

    override fun getIndexer(): DataIndexer<String, Void, FileContent> = DataIndexer { content -> indexFile(content) }

    override fun getKeyDescriptor(): KeyDescriptor<String> = EnumeratorStringDescriptor.INSTANCE

    /**
     * Raising this number makes the platform drop and rebuild the stored index data.
     */
    override fun getVersion(): Int = 1

    override fun getInputFilter(): FileBasedIndex.InputFilter {
        return FileBasedIndex.InputFilter {
            it.isConnektFile()
        }
    }

    override fun dependsOnFileContent(): Boolean = false

    private fun indexFile(content: FileContent): Map<String, Void?> {
        val fileName = content.fileName
        // Files failing the name check get no key and are never returned by a lookup.
        if (!isConnektFileName(fileName)) return emptyMap()

        // This key must match CONNEKT_FILE_FLAG, or getContainingFiles finds nothing.
        return mapOf("connekt.file" to null)
    }
}
