// Stand-in for an outside build's byte channel, as SetupLambda case 23 uses it: l() tells
// whether it is closed, d(cause) closes it with a cause.
package io.ktor.utils.io

open class k {
    var closedCause: Throwable? = null
        private set
    private var closed = false

    fun l() = closed

    fun d(cause: Throwable?): Boolean {
        if (closed) return false
        closed = true
        closedCause = cause
        return true
    }
}
