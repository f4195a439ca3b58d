/*
 * Gives Kotlin files that pass hasConnektFileExtension the Connekt script icon in the project
 * view, leaving every other node's presentation as the platform built it.
 */
package io.belteria.connekt.intellij.script

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ProjectViewNodeDecorator
import com.intellij.packageDependencies.ui.PackageDependenciesNode
import com.intellij.ui.ColoredTreeCellRenderer
import io.belteria.connekt.intellij.ConnektIcons
import org.jetbrains.kotlin.psi.KtFile

class ConnektNodeDecorator : ProjectViewNodeDecorator {

    override fun decorate(node: ProjectViewNode<*>, data: PresentationData) {
        // The safe cast lets nodes whose value is null or not a Kotlin PSI file return without
        // changing their presentation.
        val ktFile = node.value as? KtFile ?: return
        if (ktFile.hasConnektFileExtension()) {
            data.setIcon(ConnektIcons.CONNEKT_SCRIPT_ICON)
        }
    }

    /**
     * Only delegates to the interface default and adds no Connekt behaviour.
     */
    @Deprecated("This method is never called by the platform and should not be overridden.")
    override fun decorate(node: PackageDependenciesNode?, cellRenderer: ColoredTreeCellRenderer?) {
        super.decorate(node, cellRenderer)
    }
}
