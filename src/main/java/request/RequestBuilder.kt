/*
 * Holds one request's URL, its method (GET by default) and its completion task.
 */
package request

import coroutines.CompletableTask
import http.RequestMethod

class RequestBuilder {
    val url = StringBuilder()
    var method = RequestMethod.GET
    val executionContext = CompletableTask()
}
