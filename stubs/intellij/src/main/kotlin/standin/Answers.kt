// Stand-in IDE: the queue of answers that headless dialogs and messages take, one each.
package standin

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Answers: `ok`, `cancel`, `yes`, `no`, optionally followed by `field=Label:value` (or `field=#N:value`)
 * and `check=Label:true|false` items. A value runs up to the next ` field=`/` check=`; `\n` in it is a new line.
 */
object Answers {
    private val queue = ConcurrentLinkedQueue<String>()

    fun add(answer: String) {
        queue.add(answer.trim())
    }

    fun clear() = queue.clear()

    fun next(): String? = queue.poll()
}
