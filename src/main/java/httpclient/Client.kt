package httpclient

import json.JsonFormat
import kotlinx.serialization.serializer
import request.RequestBuilder
import types.TypeToken
import util.AttributeMap
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** An HTTP client: sends requests through [engine] and decodes JSON bodies with [json]. */
class Client(val engine: Engine, val json: JsonFormat) {
    val attributes = AttributeMap()
    val config = ClientConfig()
}

class ClientConfig {
    /** Each installed plugin's configuration, under the plugin's key. */
    val pluginConfigs = HashMap<Any, Function1<*, *>>()
}

/** Sends one request and returns the response's status code and body. */
fun interface Engine {
    fun execute(request: RequestBuilder): Pair<Int, String>
}

class UrlConnectionEngine : Engine {
    override fun execute(request: RequestBuilder): Pair<Int, String> {
        val connection = URL(request.url.toString()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method.name
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            return status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            connection.disconnect()
        }
    }
}

class Response(private val call: Call) {
    fun call() = call
}

class Call(private val client: Client, val status: Int, private val text: String) {
    /** Decodes the body into the class that [typeInfo] names; a status other than 2xx throws. */
    fun body(typeInfo: TypeToken): Any? {
        if (status !in 200..299) throw IOException("HTTP $status")
        return client.json.decodeFromString(client.json.serializersModule.serializer(typeInfo.classRef.jClass), text)
    }
}
