/*
 * Puts a run gutter icon on leaf PSI tokens that parse as a registrable Connekt request
 * declaration. The marker offers an environment action group first, then the platform's executor
 * actions.
 */
package io.belteria.connekt.intellij.run

import com.intellij.execution.lineMarker.ExecutorAction
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import io.belteria.connekt.intellij.script.parseConnektRequestDeclaration
import javax.swing.Icon

class ConnektRunLineMarkerContributor : RunLineMarkerContributor() {

    override fun getInfo(element: PsiElement): Info? {
        // parseConnektRequestDeclaration is only tried on leaf tokens; composite elements never
        // get a marker.
        if (element !is LeafPsiElement) {
            return null
        }
        val requestDeclaration = element.parseConnektRequestDeclaration()
        // A token that does not parse gets no marker, and neither does a declaration whose
        // isRegistrable is false.
        if (requestDeclaration?.isRegistrable != true) {
            return null
        }
        val actions = arrayOf<AnAction>(EnvironmentActionGroup(), *ExecutorAction.getActions(Int.MAX_VALUE))
        return Info(runIcon, *actions)
    }

    private val runIcon: Icon
        get() = AllIcons.RunConfigurations.TestState.Run
}
