/*
 * Holds a coroutine scope that the platform injects into this service, and exposes it through a
 * companion getter that looks up the service on every access.
 */
package io.belteria.connekt.intellij

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope

@Service
class ConnektCoroutineScopeService(
    val coroutineScope: CoroutineScope
) {
    companion object {
        val coroutineScope: CoroutineScope
            get() = service<ConnektCoroutineScopeService>().coroutineScope
    }
}
