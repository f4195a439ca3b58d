// Stand-in for IntelliJ's PropertyGraph and observable properties: plain values that tell listeners about changes.
package com.intellij.openapi.observable.properties

interface ObservableProperty<T> {
    fun get(): T
    fun afterChange(listener: (T) -> Unit)
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
    fun set(value: T)
}

interface GraphProperty<T> : ObservableMutableProperty<T>

class PropertyGraph {
    fun <T> property(initial: T): GraphProperty<T> = object : GraphProperty<T> {
        private var value = initial
        private val listeners = mutableListOf<(T) -> Unit>()
        override fun get() = value
        override fun set(value: T) {
            this.value = value
            listeners.forEach { it(value) }
        }
        override fun afterChange(listener: (T) -> Unit) {
            listeners += listener
        }
    }
}
