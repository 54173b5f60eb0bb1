package coroutines

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlin.coroutines.cancellation.CancellationException

/** A task that ends once, through its [job]: completed, cancelled, or failed with a cause. */
class CompletableTask(val job: CompletableJob = Job()) {
    fun complete() = job.complete()

    fun cancel(cause: CancellationException) = job.cancel(cause)

    fun makeCompleting(state: FailedState) = job.completeExceptionally(state.cause)
}

class FailedState(val cause: Throwable, val handled: Boolean)

object CancellationFactory {
    fun create(message: String, cause: Throwable) = CancellationException(message, cause)
}

typealias Disposable = kotlinx.coroutines.DisposableHandle

fun interface Resumable {
    fun resume(value: Any?)
}
