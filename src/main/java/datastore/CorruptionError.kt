package datastore

/** Stored data that can't be read back. */
class CorruptionError(message: String, cause: Throwable? = null) : java.io.IOException(message, cause)
