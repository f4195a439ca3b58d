/*
 * Adds a block hint above each Kotlin property that isConnektStorageVariable accepts, in files
 * with the Connekt extension, while the evaluator setting is enabled. The provider only checks
 * these gates and hands each pass a fresh Collector. The Collector reads a storage snapshot once
 * and chooses the hint from that variable's summary. It also adds a clear link when a value is
 * stored, greys out expired values and indents the block to the declaration's column. Clicks
 * launch coroutines that do storage IO on Dispatchers.IO and then touch the preview service on the
 * EDT. Clearing ends with refreshConnektVariableInlays, so the next pass builds new collectors
 * that load storage again.
 */
package io.belteria.connekt.intellij.inlay

import com.intellij.codeInsight.daemon.impl.InlayHintsPassFactoryInternal
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.codeInsight.hints.ChangeListener
import com.intellij.codeInsight.hints.FactoryInlayHintsCollector
import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayGroup
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.InlayHintsUtils
import com.intellij.codeInsight.hints.InlayPresentationFactory
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.codeInsight.hints.presentation.ChangeOnHoverPresentation
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.InsetPresentation
import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.codeInsight.hints.presentation.ScaleAwarePresentationFactory
import com.intellij.codeInsight.hints.presentation.TextInlayPresentation
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.project.DumbService
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.startOffset
import io.belteria.connekt.intellij.ConnektCoroutineScopeService
import io.belteria.connekt.intellij.ConnektMessages
import io.belteria.connekt.intellij.run.evaluator.ConnektEvaluatorSettings
import io.belteria.connekt.intellij.script.hasConnektFileExtension
import java.awt.Cursor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.psi.KtProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.panel

/**
 * JBColor takes the first value in light themes and the second in dark ones.
 */
internal val EXPIRED_VALUE_FOREGROUND = JBColor(0xE07C00, 0xE0913C)

fun refreshConnektVariableInlays(project: Project) {
    // Restarting the hints pass calls getCollectorFor again, and the new Collector reloads storage
    // through its lazy property; a Collector already built never sees later storage changes.
    InlayHintsPassFactoryInternal.restartDaemonUpdatingHints(
        project,
        "Connekt variable values changed"
    )
}


/**
 * Shows block hints with the stored values of `connekt` storage variables above their declarations.
 *
 * Primitive values are shown inline; truncated ones end with an ellipsis that opens the preview
 * popup on click. Composite values render a "Show" link that opens the preview popup. Stored values
 * can be cleared from the hint. Storage IO runs off the EDT.
 */
class ConnektVariableInlayHintsProvider : InlayHintsProvider<NoSettings> {

    override val key: SettingsKey<NoSettings> = KEY

    override val name: String
        get() = ConnektMessages.message("connekt.variable.inlay.provider.name")

    override val group: InlayGroup
        get() = InlayGroup.VALUES_GROUP

    override val description: String
        get() = ConnektMessages.message("connekt.variable.inlay.provider.description")

    override val previewText: String = """
        val token by POST("...") then { ... }
    """.trimIndent()

    override fun createSettings(): NoSettings = NoSettings()

    override fun createConfigurable(settings: NoSettings): ImmediateConfigurable =
        object : ImmediateConfigurable {
            // NoSettings has nothing to edit, so the configurable is an empty panel.
            override fun createComponent(listener: ChangeListener): DialogPanel = panel { }
        }

    override fun getCollectorFor(
        file: PsiFile,
        editor: Editor,
        settings: NoSettings,
        sink: InlayHintsSink,
    ): InlayHintsCollector? {
        // Returning null skips the whole file for this pass; the setting is read on every pass, so
        // toggling it takes effect at the next restart.
        if (!ConnektEvaluatorSettings.getInstance().state.enableVariableValueInlay) return null
        if (!file.hasConnektFileExtension()) return null
        return Collector(editor)
    }

    private class Collector(private val hostEditor: Editor) : FactoryInlayHintsCollector(hostEditor) {

        private val scaleFactory = ScaleAwarePresentationFactory(hostEditor, factory)
        /**
         * Lazy, so files without a storage variable never touch storage, and every hint in one
         * pass reads the same snapshot.
         */
        private val variables: ConnektVariables by lazy { ConnektVariablesStorageService.loadVariables() }

        override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
            val project = element.project
            // Returning true here and below skips this element but keeps the traversal going over
            // the rest of the file.
            if (DumbService.getInstance(project).isDumb) return true
            if (element !is KtProperty) return true
            if (!element.isConnektStorageVariable()) return true
            val propertyName = element.name ?: return true
            val offset = element.startOffset
            // A variable with nothing stored still gets a hint, showing the Empty text.
            val summary = variables.summaries[propertyName] ?: ConnektVariableSummary.Empty

            // When a value has an expiry time and is still live, a refresh is scheduled for it, so
            // the hint switches to the expired style once that moment passes.
            val expired = variables.isExpired(propertyName)
            val value = buildValuePresentation(summary, propertyName, expired)
                .let { v ->
                    if (!expired) {
                        variables.expiresAt(propertyName)?.let { ConnektInlayExpiryScheduler.scheduleRefresh(hostEditor, it) }
                        v
                    } else {
                        // Expired values explain themselves in a tooltip.
                        factory.withTooltip(ConnektMessages.message("connekt.variable.inlay.expired.tooltip"), v)
                    }
                }

            // The clear link depends on the name being in the map, not on the summary type, so the
            // Empty fallback from the line above never gets one.
            val presentation =
                if (variables.summaries.containsKey(propertyName)) {
                    // The 8-pixel left inset keeps the clear link apart from the value.
                    val clear = clickable(ConnektMessages.message("connekt.variable.inlay.clear"), 8) {
                        clearValue(propertyName)
                    }
                    scaleFactory.seq(value, clear)
                } else {
                    value
                }

            // The hint is anchored at the declaration's start offset, so it is drawn on its own
            // row directly above the property.
            sink.addBlockElement(
                offset = offset,
                relatesToPrecedingText = true,
                showAbove = true,
                priority = 0,
                presentation = presentation.indent(offset),
            )
            return true
        }

        /**
         * Insets the block by the width of the declaration line's leading text (tabs expanded),
         * so the block lines up with the declaration.
         */
        private fun InlayPresentation.indent(offset: Int): InlayPresentation {
            val document = hostEditor.document
            val lineStart = document.getLineStartOffset(document.getLineNumber(offset))
            // A declaration at column 0 needs no inset.
            if (lineStart >= offset) return this
            // Each tab counts as the editor tab size and every other character as one column; for
            // leading "\t  " with tab size 4, that is 4 + 1 + 1 = 6 columns, times the width of
            // one space.
            val indent = document.charsSequence.subSequence(lineStart, offset)
                .fold(0) { width, c -> width + if (c == '\t') EditorUtil.getTabSize(hostEditor) else 1 }
            return if (indent > 0) scaleFactory.inset(this, indent * EditorUtil.getPlainSpaceWidth(hostEditor)) else this
        }

        private fun buildValuePresentation(
            summary: ConnektVariableSummary,
            propertyName: String,
            expired: Boolean,
        ): InlayPresentation = when (summary) {
            is ConnektVariableSummary.Empty -> text(ConnektMessages.message("connekt.variable.inlay.empty"), 0, expired)
            is ConnektVariableSummary.Primitive -> if (summary.truncated) {
                // Only truncated primitives are clickable, because the full value is not in the
                // summary and has to be read from storage.
                clickable("${summary.display}…", 0, expired) { showPreview(propertyName) }
            } else {
                text(summary.display, 0, expired)
            }
            is ConnektVariableSummary.Composite -> {
                clickable(ConnektMessages.message("connekt.variable.inlay.show"), 0, expired) {
                    showPreview(propertyName)
                }
            }
        }

        private fun smallText(label: String, expired: Boolean): InlayPresentation {
            // The expired branch adds one pixel above and below the text.
            if (!expired) return factory.smallText(label)
            // Expired values build the small text directly so it can be wrapped in ExpiredValueTextPresentation.
            val metrics = InlayHintsUtils.getTextMetricStorage(hostEditor)
            val raw = InsetPresentation(TextInlayPresentation(metrics, true, label), 0, 0, 1, 1)
            return ExpiredValueTextPresentation(raw, hostEditor)
        }

        /**
         * The left inset is added before line-centering, so centering applies to the padded text.
         */
        private fun text(value: String, leftInset: Int = 0, expired: Boolean = false): InlayPresentation =
            scaleFactory.lineCentered(scaleFactory.inset(smallText(value, expired), leftInset))

        private fun clickable(
            label: String,
            leftInset: Int = 0,
            expired: Boolean = false,
            onClick: () -> Unit,
        ): InlayPresentation {
            // The resting state mirrors the hovered container's padding so the row doesn't shift on hover.
            val resting = scaleFactory.lineCentered(
                scaleFactory.inset(smallText(label, expired), left = leftInset + HOVER_PADDING, right = HOVER_PADDING)
            )
            // The click handler is only on the hovered state. Its container adds HOVER_PADDING on
            // both sides, matching the resting insets; for example, with leftInset 8 the resting
            // text sits 12 from the left and 4 from the right, and the hovered text sits 8 plus 4
            // in from the left and 4 from the right.
            val hovered = factory.onClick(
                scaleFactory.lineCentered(
                    scaleFactory.inset(
                        factory.container(
                            smallText(label, expired),
                            InlayPresentationFactory.Padding(HOVER_PADDING, HOVER_PADDING, 0, 0),
                            InlayPresentationFactory.RoundedCorners(6, 6),
                            hostEditor.colorsScheme.getAttributes(DefaultLanguageHighlighterColors.INLAY_DEFAULT)?.backgroundColor,
                        ),
                        left = leftInset,
                    ),
                ),
                MouseButton.Left,
            ) { _, _ -> onClick() }
            // The lambda returns the single hovered presentation built above, rather than making a
            // new one on each hover.
            val changeOnHover = ChangeOnHoverPresentation(resting, { hovered })
            // The hand cursor marks the hint as clickable, whether it is resting or hovered.
            return factory.withCursorOnHover(changeOnHover, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
        }

        /**
         * Without a project there is no preview service to use, so the click does nothing; a null
         * from storage also ends the coroutine without showing a popup.
         */
        private fun showPreview(propertyName: String) {
            val project = hostEditor.project ?: return
            ConnektCoroutineScopeService.coroutineScope.launch {
                val preview = withContext(Dispatchers.IO) {
                    ConnektVariablesStorageService.readFullValue(propertyName)
                } ?: return@launch
                withContext(Dispatchers.EDT) {
                    ConnektVariablePreviewService.getInstance(project).showPropertyPreview(propertyName, preview)
                }
            }
        }

        private fun clearValue(propertyName: String) {
            val project = hostEditor.project ?: return
            // Removal runs on Dispatchers.IO, and the preview and daemon are then updated on the
            // EDT, in that order, so the refresh sees storage after the removal.
            ConnektCoroutineScopeService.coroutineScope.launch {
                val removed = withContext(Dispatchers.IO) {
                    ConnektVariablesStorageService.removeProperty(propertyName)
                }
                withContext(Dispatchers.EDT) {
                    // An open preview is hidden only when something was actually removed.
                    if (removed) {
                        ConnektVariablePreviewService.getInstance(project).hidePropertyPreview(propertyName)
                    }
                    // Hints are refreshed even when nothing was removed, so they catch up with
                    // storage either way.
                    refreshConnektVariableInlays(project)
                }
            }
        }
    }

    companion object {
        /**
         * This ID ties the provider's inlay settings to this key.
         */
        val KEY: SettingsKey<NoSettings> = SettingsKey("connekt.variable.value")
        /**
         * Pixels of horizontal padding around a hovered link, also reserved around it at rest.
         */
        private const val HOVER_PADDING = 4
    }
}
