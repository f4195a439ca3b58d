// Stand-in for IntelliJ's ReadOnlyAttributeUtil: sets or clears a file's read-only attribute.
package com.intellij.util.io;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;

public final class ReadOnlyAttributeUtil {
    private ReadOnlyAttributeUtil() {
    }

    public static void setReadOnlyAttribute(VirtualFile file, boolean readOnlyStatus) throws IOException {
        file.setWritable(!readOnlyStatus);
    }
}
