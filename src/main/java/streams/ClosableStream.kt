/*
 * Names java.io.Closeable as the type for streams that can be closed.
 */
package streams

typealias ClosableStream = java.io.Closeable
