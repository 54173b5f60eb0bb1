/*
 * ListenerAdapter pairs a listener with an executor. DispatchTask is a Runnable that hands one
 * event to that adapter's listener.
 */
package listeners

import events.Event
import java.util.concurrent.Executor

/** Hands events to [listener] on [executor]. */
class ListenerAdapter(private val executor: Executor, val listener: (Event) -> Unit) {
    fun executor() = executor
}

class DispatchTask(private val adapter: ListenerAdapter, private val event: Event, val caseIndex: Int) : Runnable {
    override fun run() = adapter.listener(event)
}
