// Stand-in for the Connekt runtime's executable request: `val x by GET(...) then { ... }` runs on demand and stores its value.
package io.belteria.connekt.context.execution

import io.belteria.connekt.Engine
import io.belteria.connekt.RequestHolder
import io.belteria.connekt.Response
import kotlin.reflect.KProperty

class Executable<T> internal constructor(private val holder: RequestHolder, private val handler: Response.() -> T) {
    private var result: Any? = Unset

    init {
        holder.executable = this
    }

    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): Executable<T> {
        holder.propertyName = property.name
        return this
    }

    /** Sends the request once (on first read), runs the handler and stores its value under the property's name. */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = execute()

    @Suppress("UNCHECKED_CAST")
    internal fun execute(): T {
        if (result === Unset) {
            val response = Engine.send(holder)
            val value = Engine.inScope { response.handler() }
            holder.propertyName?.let { Engine.store(it, value) }
            result = value
        }
        return result as T
    }

    private object Unset
}
