package io.belteria.connekt.intellij.run.console

import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks per-request info: method, URL, status.
 * Uses CopyOnWriteArrayList so the list can be safely updated and read from different threads.
 */
class HttpRequestState {

    val requestInfos: MutableList<RequestInfo> = CopyOnWriteArrayList()

    fun addRequest(id: String, method: String, url: String) {
        requestInfos.add(RequestInfo(id = id, method = method, url = url))
    }

    fun updateResponseStatus(id: String, status: Int) {
        // Only the first entry with this id is updated; an unknown id is ignored.
        requestInfos.firstOrNull { it.id == id }?.status = status
    }

    companion object {
        val KEY: Key<HttpRequestState> = Key.create("connekt.httpRequestState")
    }
}
