package statements

import httpclient.Call
import httpclient.Client
import httpclient.Response
import kotlinx.coroutines.withContext
import request.RequestBuilder
import scheduling.IoDispatcher

/** One request, sent by [execute] through the client's engine off the main thread. */
class RequestStatement(private val builder: RequestBuilder, private val client: Client) {
    suspend fun execute(): Response {
        val (status, text) = withContext(IoDispatcher.instance) { client.engine.execute(builder) }
        return Response(Call(client, status, text))
    }
}
