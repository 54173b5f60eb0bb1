/*
 * Connects ChatView to the outside. attachTo records a file-share delegate for the activity. It
 * then fetches the widget URL with the SDK's module, remembers that URL's host and loads it in the
 * view. ChatView builds its web view client, chrome client and JS bridge with this presenter. Page
 * messages and errors go to the view's listeners, and link handling depends on the host stored by
 * the last successful fetch.
 */
package presenter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.chat.webview.ChatView
import app.sdk.setup.WidgetUrlFetcher
import errors.ChatErrorMessage
import filesharing.FileShareConfig
import filesharing.FileShareDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import sdk.FileChooserSdk

/** Loads the chat page into [view] and passes what the page and the web view report to the app. */
class ChatPresenter(private val view: ChatView) {
    val fileShareConfig = FileShareConfig()

    /**
     * Uses the main dispatcher, so loadUrl and showError after a fetch run on the UI thread;
     * SupervisorJob keeps one failed launch from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var chatHost: String? = null

    fun attachTo(activity: Activity) {
        fileShareConfig.delegate = FileShareDelegate(activity)
        // Throws before anything is launched if FileChooserSdk.initialize() has not run yet.
        val sdk = FileChooserSdk.instance ?: throw IllegalStateException("SDK not initialized. Call initialize() first")
        scope.launch {
            try {
                val url = WidgetUrlFetcher(sdk.module).fetch()
                // For the chat page URL this gives "secure.widgetvendor.example".
                chatHost = Uri.parse(url).host
                view.loadUrl(url)
            } catch (e: Exception) {
                // Any failure, such as Call.body's IOException for a status outside 2xx, becomes a
                // non-fatal error with code 0.
                showError(ChatErrorMessage("Failed to fetch the chat URL: $e", 0, false))
            }
        }
    }

    fun onMessage(messageBody: JsonElement?, jsonMessage: String) {
        view.messageListener?.invoke(messageBody, jsonMessage)
    }

    /** Keeps links on the chat page's host in the web view and opens any other link outside it. */
    fun onClientUrlLoading(uri: Uri?): Boolean {
        // A null URI, or one on the same host, returns false so the web view loads it. Before a
        // fetch succeeds chatHost is null, so any link that has a host opens outside.
        if (uri == null || uri.host == chatHost) return false
        // NEW_TASK lets this start succeed even when the view's context is not an activity.
        view.context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    fun onClientError(errorCode: Int, description: String, url: String) {
        showError(ChatErrorMessage("$errorCode : $url: $description", 0, false))
    }

    fun showError(error: ChatErrorMessage) {
        view.errorListener?.invoke(error)
    }
}
