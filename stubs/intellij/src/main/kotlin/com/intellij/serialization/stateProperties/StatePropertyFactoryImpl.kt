// Stand-in for IntelliJ's StatePropertyFactoryImpl: the plain in-memory properties BaseState delegates to.
package com.intellij.serialization.stateProperties

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.JsonSchemaType
import com.intellij.openapi.components.StatePropertyFactory
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.components.StoredPropertyBase

class StatePropertyFactoryImpl : StatePropertyFactory {
    private class Prop<T>(private val default: T, private val normalize: (T) -> T = { it }) : StoredPropertyBase<T>() {
        private var value = default

        // Always OBJECT here, where IntelliJ gives each kind of property its own JSON schema type.
        override val jsonType get() = JsonSchemaType.OBJECT
        override fun getValue(thisRef: BaseState) = value
        override fun setValue(thisRef: BaseState, value: T) {
            val v = normalize(value)
            if (v != this.value) {
                this.value = v
                thisRef.intIncrementModificationCount()
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun setValue(other: StoredProperty<T>): Boolean {
            val v = (other as Prop<T>).value
            if (v == value) return false
            value = v
            return true
        }

        override fun isEqualToDefault() = value == default
    }

    override fun bool(defaultValue: Boolean): StoredPropertyBase<Boolean> = Prop(defaultValue)
    override fun <T> obj(defaultValue: T): StoredPropertyBase<T> = Prop(defaultValue)
    /**
     * The isDefault check is ignored, so isEqualToDefault only compares the value with
     * defaultValue by equality.
     */
    override fun <T> obj(defaultValue: T, isDefault: (T) -> Boolean): StoredPropertyBase<T> = Prop(defaultValue)
    override fun <T : BaseState?> stateObject(initialValue: T): StoredPropertyBase<T> = Prop(initialValue)
    override fun <T : Any> list(): StoredPropertyBase<MutableList<T>> = Prop(ArrayList())
    override fun <K : Any, V : Any> map(value: MutableMap<K, V>?): StoredPropertyBase<MutableMap<K, V>> = Prop(value ?: LinkedHashMap())
    override fun float(defaultValue: Float, valueNormalizer: ((Float) -> Float)?): StoredPropertyBase<Float> = Prop(defaultValue, valueNormalizer ?: { it })
    override fun long(defaultValue: Long): StoredPropertyBase<Long> = Prop(defaultValue)
    override fun int(defaultValue: Int): StoredPropertyBase<Int> = Prop(defaultValue)
    override fun stringSet(defaultValue: String?): StoredPropertyBase<MutableSet<String>> = Prop(LinkedHashSet())
    override fun <E> treeSet(): StoredPropertyBase<MutableSet<E>> where E : BaseState, E : Comparable<E> = Prop(sortedSetOf())
    override fun <T : Enum<*>> enum(defaultValue: T?, clazz: Class<T>): StoredPropertyBase<T?> = Prop(defaultValue)
    override fun string(defaultValue: String?): StoredPropertyBase<String?> = Prop(defaultValue)
}
