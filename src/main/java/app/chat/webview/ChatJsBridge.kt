/*
 * Decodes each JSON string the chat page posts into a ChatMessage and forwards its body, with the
 * raw JSON, to the presenter on the main thread. Input that fails to decode is logged and dropped.
 */
package app.chat.webview

import android.util.Log
import android.webkit.JavascriptInterface
import common.ChatJson
import common.ChatLog
import common.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import model.ChatMessage
import presenter.ChatPresenter

/**
 * Receives the messages that the chat web page posts through the JavaScript interface.
 */
internal class ChatJsBridge(val presenter: ChatPresenter) {
    /**
     * The main dispatcher moves presenter work off the JavaScript bridge thread, and SupervisorJob
     * stops one failed onMessage from cancelling later launches.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    val json = ChatJson.json

    /** Called by JavaScript code in web-client. */
    @JavascriptInterface
    fun postMessage(messageJson: String) {
        val logMessage = "### postMessage: $messageJson"
        if (LogLevel.DEBUG.isLoggable(ChatLog.level)) {
            Log.d("LiveChat", logMessage)
        }
        try {
            val baseMessage =
                json.decodeFromString(ChatMessage.serializer().nullable, messageJson)

            // A JSON null literal decodes to null and is ignored.
            if (baseMessage != null) {
                val responseBody = baseMessage.body

                scope.launch {
                    presenter.onMessage(messageBody = responseBody, jsonMessage = messageJson)
                }
            }
        } catch (ex: Exception) {
            ChatLog.log(Log.VERBOSE, "Failed to decode message: $messageJson", ex)
        }
    }
}
