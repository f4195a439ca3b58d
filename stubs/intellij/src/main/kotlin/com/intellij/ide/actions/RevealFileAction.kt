// Stand-in for IntelliJ's RevealFileAction: prints the file it would reveal in the system file manager.
package com.intellij.ide.actions

import standin.Ui
import java.nio.file.Path

object RevealFileAction {
    @JvmStatic
    fun getActionName(): String = "Reveal in File Manager"

    @JvmStatic
    fun openFile(file: Path) = Ui.show("reveal: $file")
}
