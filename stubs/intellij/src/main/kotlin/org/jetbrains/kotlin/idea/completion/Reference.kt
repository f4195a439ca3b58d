// Stand-in for the Kotlin plugin's reference lookup: a callee resolves to a function of the same file, or to a declaration rebuilt from the resolved library function (as decompiled sources show it).
package org.jetbrains.kotlin.idea.completion

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.analysis.api.annotations.KaAnnotation
import org.jetbrains.kotlin.analysis.api.resolution.singleFunctionCallOrNull
import org.jetbrains.kotlin.analysis.api.symbols.KaNamedFunctionSymbol
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtSimpleNameExpression
import standin.kotlin.Resolver

fun reference(expression: KtElement): PsiReference? {
    val name = (expression as? KtSimpleNameExpression)?.getReferencedName() ?: return null
    return object : PsiReferenceBase<KtElement>(expression, TextRange(0, expression.textLength)) {
        override fun resolve(): PsiElement? {
            PsiTreeUtil.findChildrenOfType(expression.containingFile, KtNamedFunction::class.java)
                .firstOrNull { it.name == name && it.receiverTypeReference == null }?.let { return it }
            val call = expression.parent as? KtCallExpression ?: return null
            val s = Resolver(call).callInfo(call)?.singleFunctionCallOrNull()?.partiallyAppliedSymbol?.symbol as? KaNamedFunctionSymbol ?: return null
            fun annotations(list: List<KaAnnotation>) = list.joinToString("") { "@${it.classId?.asFqNameString()} " }
            val parameters = s.valueParameters.joinToString { annotations(it.annotations) + "`${it.name}`: ${it.returnType.rawClass?.canonicalName ?: "Any"}" }
            return runCatching { KtPsiFactory(expression.project).createFunction("${annotations(s.annotations)}fun `${s.name}`($parameters) {}") }.getOrNull()
        }
    }
}
