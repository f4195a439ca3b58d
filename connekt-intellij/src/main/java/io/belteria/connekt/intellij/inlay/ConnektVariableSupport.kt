/*
 * Provides two helpers. One uses the Kotlin Analysis API to decide whether a property's delegate
 * is a Connekt Executable, so that only such properties are treated as storage variables. The
 * other shows a short-lived warning or success balloon over any Swing component.
 */
package io.belteria.connekt.intellij.inlay

import com.intellij.codeInsight.hint.HintUtil
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.components.isSubtypeOf
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtProperty

import java.awt.Component
import java.awt.Point

import javax.swing.JComponent

/**
 * Only named properties qualify. The delegate expression's type is resolved inside an analysis
 * session, and a property without a delegate yields a null type and so returns false.
 */
fun KtProperty.isConnektStorageVariable(): Boolean = name != null && analyze(this) {
    val expressionType = delegate?.expression?.let { getExpressionType(it) }
    val executableClassId = ClassId.topLevel(FqName("io.belteria.connekt.context.execution.Executable"))
    // Subtypes count too, so any delegate whose type extends Executable qualifies.
    expressionType != null && expressionType.isSubtypeOf(executableClassId)
}

fun Component.showBalloonMessage(text: String, messageType: MessageType) {
    val label: JComponent = when (messageType) {
        MessageType.Warning -> HintUtil.createWarningLabel(text)
        MessageType.Success -> HintUtil.createSuccessLabel(text)
    }

    val balloon = JBPopupFactory.getInstance().createBalloonBuilder(label)
        .setFillColor(label.background)
        .setAnimationCycle(100)
        .setFadeoutTime(1000)
        .setHideOnClickOutside(true)
        .setHideOnKeyOutside(true)
        .createBalloon()

    // Anchored at the component's centre, for example (100, 20) for a 200 by 40 component, and
    // drawn above it.
    balloon.show(RelativePoint(this, Point(width / 2, height / 2)), Balloon.Position.above)
}
