// Stand-in for IntelliJ's TemplateManagerImpl: the project's TemplateManager; a template expands at the caret at once through the core's TemplateState, each variable taking its value.
package com.intellij.codeInsight.template.impl

import com.intellij.codeInsight.template.Expression
import com.intellij.codeInsight.template.ExpressionContext
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateActionContext
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.TemplateEditingListener
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.util.PairProcessor
import standin.Ui

class TemplateManagerImpl(private val project: Project) : TemplateManager() {
    override fun createTemplate(key: String, group: String): Template = TemplateImpl(key, group)
    override fun createTemplate(key: String, group: String, text: String?): Template = TemplateImpl(key, text, group)
    override fun runTemplate(editor: Editor, template: Template): TemplateState = expand(editor, template, null)
    override fun startTemplate(editor: Editor, template: Template) = expand(editor, template, null).let {}
    override fun startTemplate(editor: Editor, template: Template, listener: TemplateEditingListener?) = expand(editor, template, listener).let {}
    // Not called by the plugin:
    override fun startTemplate(editor: Editor, selectionString: String?, template: Template) = startTemplate(editor, template)
    override fun startTemplate(editor: Editor, template: Template, inSeparateCommand: Boolean, predefinedVarValues: Map<String, String>?, listener: TemplateEditingListener?) =
        startTemplate(editor, template, listener)
    override fun startTemplate(editor: Editor, template: Template, listener: TemplateEditingListener?, callback: PairProcessor<in String, in String>?) =
        startTemplate(editor, template, listener)
    override fun startTemplate(editor: Editor, shortcutChar: Char) = false
    override fun getActiveTemplate(editor: Editor): Template? = null
    override fun finishTemplate(editor: Editor) = false

    /** Inserts [t] at the caret with every variable's value, then puts the caret at `$END$`; a settings template only where one of its contexts applies. */
    private fun expand(editor: Editor, t: Template, listener: TemplateEditingListener?): TemplateState {
        val template = t as TemplateImpl
        val document = editor.document
        val documents = PsiDocumentManager.getInstance(project)
        documents.commitDocument(document)
        val offset = editor.caretModel.offset
        val state = TemplateState(project, null, document, NonInteractiveTemplateStateProcessor())
        if (template in TemplateSettings.getInstance().templates && !isApplicable(template, documents.getPsiFile(document), offset)) {
            Ui.show("Live template '${template.key}' is not applicable here")
            return state
        }
        template.isToReformat = false
        template.isScrollToTemplate = false // the core would move the caret of its (here absent) editor
        val lengthBefore = document.textLength
        var end = -1
        state.addTemplateStateListener(object : TemplateEditingAdapter() {
            override fun beforeTemplateFinished(s: TemplateState, tt: Template?) {
                val n = template.endSegmentNumber
                if (n in 0 until s.segmentsCount) end = s.getSegmentRange(n).startOffset
            }
        })
        listener?.let(state::addTemplateStateListener)
        var error: Throwable? = null
        CommandProcessor.getInstance().executeCommand(project, {
            editor.putUserData(STATE, state)
            try {
                withEditor(template, editor) { state.start(template, null, null, offset) }
                editor.caretModel.moveToOffset(if (end >= 0) end else offset + document.textLength - lengthBefore)
                documents.commitDocument(document)
            } catch (e: Throwable) {
                error = e
            } finally {
                editor.putUserData(STATE, null)
            }
        }, "Insert Live Template", null)
        error?.let { throw it }
        return state
    }

    /** Where one of the template's contexts accepts the offset, probed with an identifier typed there. */
    private fun isApplicable(template: TemplateImpl, file: PsiFile?, offset: Int): Boolean {
        val text = file?.text ?: return false
        val probe = PsiFileFactory.getInstance(project).createFileFromText(file.name, file.language, text.substring(0, offset) + "standinProbe" + text.substring(offset), false, false)
        val context = TemplateActionContext.create(probe, null, offset, offset, false)
        return TemplateContextTypes.getAllContextTypes().any { template.templateContext.isEnabled(it) && it.isInContext(context) }
    }

    /** Runs [expand] with the template's expressions seeing [editor] and the PSI element at the template's start (the core's context has no editor here). */
    private fun withEditor(template: TemplateImpl, editor: Editor, expand: () -> Unit) {
        val variables = template.variables
        if (variables.any { it.expression !is InEditor }) {
            repeat(variables.size) { template.removeVariable(0) }
            variables.forEach { template.addVariable(Variable(it.name, wrap(it.expression), wrap(it.defaultValueExpression), it.isAlwaysStopAt, it.skipOnStart())) }
        }
        current = editor
        try {
            expand()
        } finally {
            current = null
        }
    }

    private class InEditor(val e: Expression) : Expression() {
        override fun calculateResult(context: ExpressionContext) = e.calculateResult(context(context))
        override fun calculateQuickResult(context: ExpressionContext) = e.calculateQuickResult(context(context))
        override fun calculateLookupItems(context: ExpressionContext) = e.calculateLookupItems(context(context))
        private fun context(context: ExpressionContext) = current?.let { Context(context, it) } ?: context
    }

    private class Context(private val context: ExpressionContext, private val editor: Editor) : ExpressionContext by context {
        override fun getEditor() = editor

        override fun getPsiElementAtStartOffset(): PsiElement? {
            val documents = PsiDocumentManager.getInstance(project)
            documents.commitDocument(editor.document)
            return documents.getPsiFile(editor.document)?.findElementAt(maxOf(templateStartOffset - 1, 0))
        }
    }

    companion object {
        private val STATE = Key.create<TemplateState>("standin.templateState")
        private var current: Editor? = null

        private fun wrap(e: Expression?) = if (e == null || e is InEditor) e else InEditor(e)

        fun getTemplateState(editor: Editor): TemplateState? = editor.getUserData(STATE)
    }
}
