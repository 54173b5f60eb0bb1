package client

import android.util.Log
import httpclient.Client

/** A plugin that is prepared from its configuration, then installed into a client. */
interface ClientPlugin {
    fun getKey(): Any

    fun prepare(block: Function1<*, *>): Any

    fun install(plugin: Any, scope: Client)
}

object PluginRegistry {
    /** The attribute that holds the installed plugins, by key. */
    const val key = "ApplicationPluginRegistry"
}

object EngineLogging {
    val logger = Logger("HttpClient")

    class Logger(private val tag: String) {
        fun trace(message: String) {
            Log.v(tag, message)
        }
    }
}
