/*
 * Exposes Dispatchers.IO, which RequestStatement uses to run engine calls.
 */
package scheduling

import kotlinx.coroutines.Dispatchers

object IoDispatcher {
    val instance = Dispatchers.IO
}
