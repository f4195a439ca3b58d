// Stand-in for IntelliJ's PropertyGraph and observable properties: plain values.
package com.intellij.openapi.observable.properties

interface ObservableMutableProperty<T> {
    fun get(): T
    fun set(value: T)
}

class PropertyGraph {
    /**
     * Unlike IntelliJ's properties, these take no change listeners.
     */
    fun <T> property(initial: T): ObservableMutableProperty<T> = object : ObservableMutableProperty<T> {
        private var value = initial
        override fun get() = value
        override fun set(value: T) {
            this.value = value
        }
    }
}
