// Stand-in for IntelliJ's popup factory and balloons: a balloon prints its text when shown.
package com.intellij.openapi.ui.popup

import com.intellij.ui.awt.RelativePoint
import standin.Ui
import standin.ui.Dialogs
import java.awt.Color
import javax.swing.JComponent

interface Balloon {
    enum class Position { above }

    fun show(target: RelativePoint, position: Position)
}

class BalloonBuilder internal constructor(private val content: JComponent) {
    /**
     * Unlike IntelliJ's balloon, nothing appears at the target and the position and builder
     * settings are ignored: only the content's text goes to Ui.show.
     */
    fun setFillColor(color: Color): BalloonBuilder = this
    fun setAnimationCycle(time: Int): BalloonBuilder = this
    fun setFadeoutTime(time: Long): BalloonBuilder = this
    fun setHideOnClickOutside(hide: Boolean): BalloonBuilder = this
    fun setHideOnKeyOutside(hide: Boolean): BalloonBuilder = this

    fun createBalloon(): Balloon = object : Balloon {
        override fun show(target: RelativePoint, position: Balloon.Position) = Ui.show("balloon: ${Dialogs.textOf(content)}")
    }
}

class JBPopupFactory private constructor() {
    fun createBalloonBuilder(content: JComponent): BalloonBuilder = BalloonBuilder(content)

    companion object {
        private val instance = JBPopupFactory()

        @JvmStatic
        fun getInstance(): JBPopupFactory = instance
    }
}
