// Stand-in for the Kotlin plugin's reference lookup: a callee resolves to a function of the same file, or to a declaration rebuilt from the resolved library function (its name and annotations).
package org.jetbrains.kotlin.idea.completion

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.util.PsiTreeUtil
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
            val annotations = s.annotations.joinToString("") { "@${it.classId?.asFqNameString()} " }
            // A library function resolves to a new PSI function with only its name and
            // annotations, not to its real declaration, and a failed build gives null.
            return runCatching { KtPsiFactory(expression.project).createFunction("${annotations}fun `${s.name}`() {}") }.getOrNull()
        }
    }
}
