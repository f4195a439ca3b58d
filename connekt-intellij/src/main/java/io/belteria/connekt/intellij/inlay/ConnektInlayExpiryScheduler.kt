/*
 * Keeps at most one pending refresh per editor in the editor's user data, and only ever moves it
 * earlier. scheduleRefresh records the target time and arms a Swing-thread alarm that is disposed
 * with the editor. When the alarm fires, onExpired clears the recorded time first so later calls
 * can schedule again. It then calls refreshConnektVariableInlays only if the editor and project
 * are still alive.
 */
package io.belteria.connekt.intellij.inlay

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.util.Alarm

/**
 * Refreshes the Connekt variable inlays of an editor when a variable reaches its expiry time.
 */
internal object ConnektInlayExpiryScheduler {
    private val ALARM = Key.create<Alarm>("connekt.inlay.expiry.alarm")
    private val NEXT_AT = Key.create<Long>("connekt.inlay.expiry.nextAt")

    @Synchronized
    fun scheduleRefresh(editor: Editor, atMillis: Long) {
        val project = editor.project ?: return
        if (editor.isDisposed) return

        // Times already past give a delay of 0, so the refresh runs as soon as the Swing thread
        // takes it.
        val delayMs = (atMillis - System.currentTimeMillis()).coerceAtLeast(0L)
        val pendingAt = editor.getUserData(NEXT_AT)
        // An earlier or equal pending time already covers this request. With 5000 pending, a
        // request for 7000 is dropped, while a request for 3000 replaces it.
        if (pendingAt != null && pendingAt <= atMillis) {
            return
        }

        val alarm = editor.getUserData(ALARM) ?: createAlarm(editor).also {
            editor.putUserData(ALARM, it)
        }
        // Cancelling first keeps one request per alarm, so the later time being replaced never
        // fires.
        alarm.cancelAllRequests()
        editor.putUserData(NEXT_AT, atMillis)
        alarm.addRequest({ onExpired(editor, project) }, delayMs)
    }

    @Synchronized
    private fun clearPending(editor: Editor) {
        editor.putUserData(NEXT_AT, null)
    }

    private fun onExpired(editor: Editor, project: Project) {
        clearPending(editor)
        if (!editor.isDisposed && !project.isDisposed) {
            refreshConnektVariableInlays(project)
        }
    }

    private fun createAlarm(editor: Editor): Alarm {
        val disposable: Disposable = Disposer.newDisposable("ConnektInlayExpiryScheduler")
        EditorUtil.disposeWithEditor(editor, disposable)
        return Alarm(Alarm.ThreadToUse.SWING_THREAD, disposable)
    }
}
