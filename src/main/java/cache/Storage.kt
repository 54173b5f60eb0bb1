package cache

import kotlinx.coroutines.CoroutineDispatcher
import java.io.File

/** Response cache kept in [directory], written on [dispatcher]. */
class FileStorage(val directory: File, val dispatcher: CoroutineDispatcher)

class CachingStorage(val storage: FileStorage)
