// Stand-in IDE: resolves calls and expression types of a script by reflection on its script definition's classes.
package standin.kotlin

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parents
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import org.jetbrains.kotlin.KtNodeTypes
import org.jetbrains.kotlin.analysis.api.annotations.*
import org.jetbrains.kotlin.analysis.api.base.KaConstantValue
import org.jetbrains.kotlin.analysis.api.resolution.*
import org.jetbrains.kotlin.analysis.api.symbols.*
import org.jetbrains.kotlin.analysis.api.signatures.KaVariableSignature
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.name.*
import org.jetbrains.kotlin.psi.*

class Resolver(useSite: KtElement) {
    private val file = useSite.containingFile as? KtFile
    private val context by lazy { file?.let { runCatching { ScriptDefinitions.getInstance(it.project).contextFor(it) }.getOrNull() } }
    private val resolved = HashMap<KtElement, KaFunctionCall<KaNamedFunctionSymbol>?>()

    private class Arg(val name: String?, val expression: KtExpression, val trailing: Boolean)

    // Only a resolved call is returned, wrapped as a successful KaCallInfo. A call that does not
    // resolve, or that throws, gives null here, unlike the Analysis API, which reports an error
    // call info with candidates.
    fun callInfo(element: KtElement): KaCallInfo? = runCatching { resolve(element) }.getOrNull()?.let { KaCallInfo(listOf(it)) }

    fun type(expression: KtExpression): Type? = runCatching { typeOf(expression) }.getOrNull()

    private fun resolve(e: KtElement): KaFunctionCall<KaNamedFunctionSymbol>? {
        if (e in resolved) return resolved[e]
        resolved[e] = null
        return doResolve(e).also { resolved[e] = it }
    }

    private fun doResolve(e: KtElement): KaFunctionCall<KaNamedFunctionSymbol>? = when (e) {
        is KtCallExpression -> {
            val name = (e.calleeExpression as? KtNameReferenceExpression)?.getReferencedName()
            val receiver = (e.parent as? KtQualifiedExpression)?.takeIf { it.selectorExpression == e }?.receiverExpression
            val args = e.valueArguments.map {
                Arg(it.getArgumentName()?.asName?.asString(), it.getArgumentExpression() ?: return null, it is KtLambdaArgument)
            }
            name?.let { select(it, receiver, e, args) }
        }
        is KtQualifiedExpression -> (e.selectorExpression as? KtCallExpression)?.let(::resolve)
        is KtBinaryExpression -> if (e.operationToken == KtTokens.IDENTIFIER && e.left != null && e.right != null) {
            select(e.operationReference.getReferencedName(), e.left, e, listOf(Arg(null, e.right!!, false)))
        } else null
        else -> null
    }

    // Candidates come only from reflection on the receiver's class, lambda receivers, the script
    // class and two extension facades, plus this file's named functions. Other imported extensions
    // are never found, unlike in the Kotlin compiler.
    private fun select(name: String, receiver: KtExpression?, at: KtElement, args: List<Arg>): KaFunctionCall<KaNamedFunctionSymbol>? {
        val implicit = lambdaReceivers(at) + listOfNotNull(context?.scriptClass)
        val levels = sequence {
            if (receiver != null) {
                val r = KaType.rawClassOf(typeOf(receiver)) ?: return@sequence
                yield(methods(r, name, false))
                for (c in implicit) yield(methods(c, name, false, r))
                for (f in facades) yield(methods(f, name, true, r))
            } else {
                for (c in implicit) {
                    if (c == context?.scriptClass) yield(localFunctions(name))
                    yield(methods(c, name, false))
                }
                if (context?.scriptClass == null) yield(localFunctions(name))
            }
        }
        // The first candidate whose arguments fit wins, in reflection order within a level. Kotlin
        // instead picks the most specific overload and reports ambiguity.
        return levels.firstNotNullOfOrNull { level -> level.firstNotNullOfOrNull { match(it, args) } }
    }

    private fun match(s: KaNamedFunctionSymbol, args: List<Arg>): KaFunctionCall<KaNamedFunctionSymbol>? {
        val ps = s.valueParameters
        val used = BooleanArray(ps.size)
        val map = LinkedHashMap<KtExpression, KaVariableSignature<KaValueParameterSymbol>>()
        var pos = 0
        for (a in args) {
            val i = when {
                a.name != null -> ps.indexOfFirst { it.name.asString() == a.name }
                a.trailing -> ps.lastIndex
                else -> pos.also { if (ps.getOrNull(it)?.isVararg == false) pos++ }
            }
            val p = ps.getOrNull(i) ?: return null
            if (used[i] && !p.isVararg || !fits(a.expression, p)) return null
            used[i] = true
            map[a.expression] = KaVariableSignature(p)
        }
        return if (ps.indices.all { used[it] || ps[it].isVararg || ps[it].hasDefaultValue }) KaFunctionCall(KaPartiallyAppliedSymbol(s), map) else null
    }

    private fun fits(e: KtExpression, p: KaValueParameterSymbol): Boolean {
        var raw = p.returnType.rawClass ?: return true
        if (p.isVararg && raw.isArray) raw = raw.componentType
        val pc = raw.kotlin.javaObjectType
        if (pc == Any::class.java) return true
        val x = KtPsiUtil.safeDeparenthesize(e)
        if (x is KtLambdaExpression) return pc.name.startsWith("kotlin.jvm.functions.Function") || pc.name == "kotlin.Function"
        if (x is KtConstantExpression && x.node.elementType == KtNodeTypes.NULL) return !raw.isPrimitive
        // Any integer literal fits any Number parameter, so 1 matches a Double parameter here,
        // although Kotlin rejects that.
        if (x is KtConstantExpression && x.node.elementType == KtNodeTypes.INTEGER_CONSTANT) return Number::class.java.isAssignableFrom(pc)
        return pc.isAssignableFrom(KaType.rawClassOf(typeOf(x))?.kotlin?.javaObjectType ?: return true)
    }

    private fun typeOf(e: KtExpression): Type? = when (val x = KtPsiUtil.safeDeparenthesize(e)) {
        is KtStringTemplateExpression -> String::class.java
        is KtConstantExpression -> when (x.node.elementType) {
            // Only an L suffix gives Long here, whereas Kotlin also types an unsuffixed literal
            // beyond the Int range, such as 3000000000, as Long.
            KtNodeTypes.INTEGER_CONSTANT -> if (x.text.endsWith("L")) Long::class.java else Int::class.java
            KtNodeTypes.BOOLEAN_CONSTANT -> Boolean::class.java
            else -> null
        }
        is KtCallExpression -> resolve(x)?.symbol?.returnType?.javaType ?: x.calleeExpression?.text?.takeIf { it.first().isUpperCase() }?.let(::classNamed)
        is KtBinaryExpression -> resolve(x)?.symbol?.returnType?.javaType
            ?: if (x.operationToken == KtTokens.PLUS && x.left?.let(::typeOf) == String::class.java) String::class.java else null
        is KtQualifiedExpression -> when (val s = x.selectorExpression) {
            is KtCallExpression -> resolve(s)?.symbol?.returnType?.javaType ?: classNamed(x.text.substringBefore('('))
            is KtNameReferenceExpression -> KaType.rawClassOf(typeOf(x.receiverExpression))?.let { getter(it, s.getReferencedName()) }
            else -> null
        }
        is KtNameReferenceExpression -> propertyType(x)
        else -> null
    }

    private fun propertyType(ref: KtNameReferenceExpression): Type? {
        val name = ref.getReferencedName()
        for (c in lambdaReceivers(ref)) getter(c, name)?.let { return it }
        val local = file?.let { PsiTreeUtil.findChildrenOfType(it, KtProperty::class.java) }?.lastOrNull { it.name == name && it.textOffset < ref.textOffset }
        if (local != null) return local.typeReference?.let { classNamed(it.text) } ?: local.initializer?.let(::typeOf)
        return context?.scriptClass?.let { getter(it, name) }
    }

    private fun getter(c: Class<*>, name: String): Type? {
        val suffix = name.replaceFirstChar { it.uppercaseChar() }
        return c.methods.firstOrNull { it.parameterCount == 0 && (it.name == "get$suffix" || it.name == "is$suffix" && name.startsWith("is")) }?.genericReturnType
    }

    private fun lambdaReceivers(at: PsiElement): List<Class<*>> =
        at.parents(withSelf = false).filterIsInstance<KtLambdaExpression>().mapNotNull(::receiverOf).toList()

    private fun receiverOf(lambda: KtLambdaExpression): Class<*>? {
        val call: KtElement = when (val p = lambda.parent) {
            is KtLambdaArgument -> p.parent as? KtCallExpression
            is KtValueArgument -> p.parent?.parent as? KtCallExpression
            is KtBinaryExpression -> p.takeIf { it.right == lambda }
            else -> null
        } ?: return null
        val type = resolve(call)?.argumentMapping?.get(lambda)?.symbol?.returnType?.javaType as? ParameterizedType ?: return null
        val name = KaType.rawClassOf(type)?.name ?: return null
        // The first type argument of any FunctionN other than Function0 becomes an implicit
        // receiver. So a plain lambda for a (String) -> Unit parameter also gets String as
        // receiver, unlike Kotlin, where only a function type with receiver gives one.
        if (!name.startsWith("kotlin.jvm.functions.Function") || name.endsWith("Function0")) return null
        return KaType.rawClassOf(type.actualTypeArguments.firstOrNull())
    }

    private fun methods(c: Class<*>, name: String, static: Boolean, receiver: Class<*>? = null): List<KaNamedFunctionSymbol> =
        c.methods.filter { m ->
            m.name == name && !m.isSynthetic && !m.isBridge && Modifier.isStatic(m.modifiers) == static &&
                (receiver == null || m.parameterCount > 0 && m.parameterTypes[0].kotlin.javaObjectType.isAssignableFrom(receiver.kotlin.javaObjectType))
        }.map { symbolOf(it, if (receiver == null) 0 else 1) }

    private fun symbolOf(m: Method, skip: Int): KaNamedFunctionSymbol {
        val types = m.parameterTypes.toList()
        val defaults = m.declaringClass.declaredMethods.any { d ->
            val dt = d.parameterTypes.toList()
            d.name == m.name + "\$default" && dt.size >= types.size + 2 && (dt.subList(0, types.size) == types || dt.subList(1, types.size + 1) == types)
        }
        val callableId = if (Modifier.isStatic(m.modifiers)) CallableId(FqName(m.declaringClass.packageName), Name.identifier(m.name))
        else CallableId(classIdOf(m.declaringClass), Name.identifier(m.name))
        // Parameter names come from Java reflection, which gives arg0, arg1 and so on for classes
        // compiled without parameter names, so named arguments then match nothing. The single
        // $default check marks every parameter as having a default, unlike Kotlin, which tracks
        // defaults per parameter.
        val params = m.parameters.drop(skip).mapIndexed { i, p ->
            KaValueParameterSymbol(Name.identifier(p.name), p.annotations.map(::annotationOf), KaType(p.parameterizedType),
                m.isVarArgs && i + skip == types.lastIndex, defaults)
        }
        return KaNamedFunctionSymbol(Name.identifier(m.name), callableId, m.annotations.map(::annotationOf), KaType(m.genericReturnType), params)
    }

    private fun annotationOf(a: Annotation): KaAnnotation {
        val type = a.annotationClass.java
        return KaAnnotation(classIdOf(type), type.declaredMethods.filter { it.parameterCount == 0 }.mapNotNull { valueOf(it.name, runCatching { it.invoke(a) }.getOrNull()) })
    }

    private fun localFunctions(name: String): List<KaNamedFunctionSymbol> =
        PsiTreeUtil.findChildrenOfType(file, KtNamedFunction::class.java).filter { it.name == name && it.receiverTypeReference == null }.map { f ->
            val params = f.valueParameters.map {
                KaValueParameterSymbol(it.nameAsSafeName, annotationsOf(it), KaType(it.typeReference?.let { t -> classNamed(t.text) }), it.isVarArg, it.hasDefaultValue())
            }
            val returnType = f.typeReference?.let { classNamed(it.text) } ?: f.bodyExpression?.takeIf { !f.hasBlockBody() }?.let(::typeOf)
            KaNamedFunctionSymbol(f.nameAsSafeName, CallableId(f.containingKtFile.packageFqName, f.nameAsSafeName), annotationsOf(f), KaType(returnType), params)
        }

    private fun annotationsOf(owner: KtAnnotated): List<KaAnnotation> = owner.annotationEntries.map { entry ->
        val text = entry.typeReference?.text.orEmpty()
        val cls = classNamed(text)
        val names = cls?.declaredMethods?.filter { it.parameterCount == 0 }?.map { it.name }.orEmpty()
        val classId = cls?.let(::classIdOf) ?: text.takeIf { '.' in it }?.let { ClassId.topLevel(FqName(it)) }
        KaAnnotation(classId, entry.valueArguments.mapIndexedNotNull { i, arg ->
            val name = arg.getArgumentName()?.asName?.asString() ?: names.singleOrNull() ?: names.getOrNull(i) ?: return@mapIndexedNotNull null
            valueOf(name, evaluateConstant(arg.getArgumentExpression()))
        })
    }

    private fun valueOf(name: String, value: Any?) =
        (value as? String)?.let { KaNamedAnnotationValue(Name.identifier(name), KaAnnotationValue.ConstantValue(KaConstantValue.StringValue(it))) }

    private fun classNamed(text: String): Class<*>? {
        val name = text.substringBefore('<').removeSuffix("?").trim()
        kotlinTypes[name]?.let { return it }
        val loader = context?.loader ?: return null
        fun load(fq: String) = runCatching { Class.forName(fq, false, loader) }.getOrNull()
        if ('.' in name) return load(name)
        val imports = file?.importDirectives.orEmpty().mapNotNull { d -> d.importedFqName?.asString()?.let { if (d.isAllUnder) "$it.*" else it } } +
            context?.defaultImports.orEmpty()
        return imports.firstNotNullOfOrNull { imp ->
            if (imp.endsWith(".*")) load(imp.dropLast(1) + name) else if (imp.substringAfterLast('.') == name) load(imp) else null
        }
    }

    companion object {
        private val facades = listOf("kotlin.text.StringsKt", "kotlin.TuplesKt").mapNotNull { runCatching { Class.forName(it) }.getOrNull() }
        private val kotlinTypes = mapOf("String" to String::class.java, "Int" to Int::class.java, "Long" to Long::class.java,
            "Boolean" to Boolean::class.java, "Double" to Double::class.java, "Any" to Any::class.java, "Unit" to Unit::class.java)

        fun classIdOf(c: Class<*>): ClassId =
            ClassId(FqName(c.packageName), FqName(c.name.removePrefix(c.packageName).removePrefix(".").replace('$', '.')), false)
    }
}

/** Value of a constant expression: string templates of constants, `+` of constants, constant vals of the same file. */
fun evaluateConstant(e: KtExpression?, depth: Int = 0): Any? {
    if (depth > 20) return null
    return when (val x = KtPsiUtil.safeDeparenthesize(e ?: return null)) {
        is KtStringTemplateExpression -> buildString {
            for (entry in x.entries) when (entry) {
                is KtLiteralStringTemplateEntry -> append(entry.text)
                is KtEscapeStringTemplateEntry -> append(entry.unescapedValue)
                else -> append(evaluateConstant(entry.expression, depth + 1) ?: return null)
            }
        }
        is KtConstantExpression -> when (x.node.elementType) {
            KtNodeTypes.INTEGER_CONSTANT -> x.text.replace("_", "").removeSuffix("L").toIntOrNull()
            KtNodeTypes.BOOLEAN_CONSTANT -> x.text.toBooleanStrictOrNull()
            else -> null
        }
        is KtBinaryExpression -> if (x.operationToken != KtTokens.PLUS) null else {
            val l = evaluateConstant(x.left, depth + 1) ?: return null
            val r = evaluateConstant(x.right, depth + 1) ?: return null
            if (l is String) l + r else if (l is Int && r is Int) l + r else null
        }
        is KtNameReferenceExpression -> PsiTreeUtil.findChildrenOfType(x.containingFile, KtProperty::class.java)
            .lastOrNull { it.name == x.getReferencedName() && it.textOffset < x.textOffset }
            ?.takeIf { !it.isVar && !it.hasDelegate() }
            ?.let { evaluateConstant(it.initializer, depth + 1) }
        else -> null
    }
}
