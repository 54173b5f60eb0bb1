/*
 * Names a closeable engine resource and an engine callback that takes no arguments.
 */
package engine

typealias EngineResource = java.io.Closeable

fun interface EngineCallback {
    fun invoke()
}
