// Stand-in for the Connekt runtime's script definition: the `*.connekt.kts` base class and its request DSL.
package io.belteria.connekt

import io.belteria.connekt.context.EnvironmentStore
import io.belteria.connekt.context.execution.Executable
import kotlin.script.experimental.annotations.KotlinScript
import kotlin.script.experimental.api.ScriptAcceptedLocation
import kotlin.script.experimental.api.ScriptCompilationConfiguration
import kotlin.script.experimental.api.ScriptEvaluationConfiguration
import kotlin.script.experimental.api.acceptedLocations
import kotlin.script.experimental.api.defaultImports
import kotlin.script.experimental.api.ide

@KotlinScript(
    displayName = "Connekt script",
    fileExtension = "connekt.kts",
    compilationConfiguration = ConnektCompilationConfiguration::class,
    evaluationConfiguration = ConnektEvaluationConfiguration::class,
)
abstract class Connekt : Requests() {
    val env: EnvironmentStore get() = Engine.env

    /** A named group of requests run in order; it counts as one request declaration of the script. */
    @RequestBuilderCall
    fun useCase(@RequestName name: String? = null, block: UseCase.() -> Unit) = Engine.useCase(name) { UseCase(name).block() }

    /** `val x by GET(...) then { ... }`: runs the request when needed and stores the handler's value as `x`. */
    infix fun <T> RequestHolder.then(handler: Response.() -> T): Executable<T> = Executable(this, handler)
}

/** The request functions, of the script and of a `useCase` block alike. */
abstract class Requests {
    @RequestBuilderCall @Request("GET")
    fun GET(@RequestPath path: String, @RequestName name: String? = null, configure: RequestBuilder.() -> Unit = {}): RequestHolder = Engine.register("GET", path, name, configure)

    @RequestBuilderCall @Request("POST")
    fun POST(@RequestPath path: String, @RequestName name: String? = null, configure: RequestBuilder.() -> Unit = {}): RequestHolder = Engine.register("POST", path, name, configure)

    @RequestBuilderCall @Request("PUT")
    fun PUT(@RequestPath path: String, @RequestName name: String? = null, configure: RequestBuilder.() -> Unit = {}): RequestHolder = Engine.register("PUT", path, name, configure)

    @RequestBuilderCall @Request("DELETE")
    fun DELETE(@RequestPath path: String, @RequestName name: String? = null, configure: RequestBuilder.() -> Unit = {}): RequestHolder = Engine.register("DELETE", path, name, configure)

    @RequestBuilderCall @Request("PATCH")
    fun PATCH(@RequestPath path: String, @RequestName name: String? = null, configure: RequestBuilder.() -> Unit = {}): RequestHolder = Engine.register("PATCH", path, name, configure)

    @RequestBuilderCall @Request("HEAD")
    fun HEAD(@RequestPath path: String, @RequestName name: String? = null, configure: RequestBuilder.() -> Unit = {}): RequestHolder = Engine.register("HEAD", path, name, configure)

    @RequestBuilderCall @Request("OPTIONS")
    fun OPTIONS(@RequestPath path: String, @RequestName name: String? = null, configure: RequestBuilder.() -> Unit = {}): RequestHolder = Engine.register("OPTIONS", path, name, configure)

    @RequestBuilderCall @Request("TRACE")
    fun TRACE(@RequestPath path: String, @RequestName name: String? = null, configure: RequestBuilder.() -> Unit = {}): RequestHolder = Engine.register("TRACE", path, name, configure)

    @RequestBuilderCall
    fun request(method: String, @RequestPath path: String, @RequestName name: String? = null, configure: RequestBuilder.() -> Unit = {}): RequestHolder =
        Engine.register(method.uppercase(), path, name, configure)
}

/** Receiver of a `useCase` block: the same request functions, run in order inside the use case. */
class UseCase internal constructor(val name: String?) : Requests()

/** A declared request; it is sent when the script reaches the next declaration (or its end), or on demand through [Executable]. */
class RequestHolder internal constructor(
    val method: String,
    val path: String,
    val name: String?,
    internal val configure: RequestBuilder.() -> Unit,
) {
    internal var number = 0
    internal var propertyName: String? = null
    internal var executable: Executable<*>? = null
}

object ConnektCompilationConfiguration : ScriptCompilationConfiguration({
    defaultImports("io.belteria.connekt.*", "java.io.File")
    ide { acceptedLocations(ScriptAcceptedLocation.Everywhere) }
}) {
    private fun readResolve(): Any = ConnektCompilationConfiguration
}

object ConnektEvaluationConfiguration : ScriptEvaluationConfiguration({}) {
    private fun readResolve(): Any = ConnektEvaluationConfiguration
}
