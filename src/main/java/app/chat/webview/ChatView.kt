package app.chat.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.webkit.WebView
import common.FileSharer
import errors.ChatErrorMessage
import kotlinx.serialization.json.JsonElement
import presenter.ChatPresenter

/**
 * The chat web view that an app puts on screen. Call [attachTo] after FileChooserSdk.initialize()
 * to load the chat page, and forward the activity's onActivityResult to [handleActivityResult].
 */
@SuppressLint("SetJavaScriptEnabled")
class ChatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    /** Receives each message of the page: its decoded body and its raw JSON. */
    var messageListener: ((JsonElement?, String) -> Unit)? = null

    var errorListener: ((ChatErrorMessage) -> Unit)? = null

    private val presenter = ChatPresenter(this)

    init {
        settings.javaScriptEnabled = true
        webViewClient = ChatWebViewClient(presenter)
        webChromeClient = ChatWebChromeClient(presenter)
        addJavascriptInterface(ChatJsBridge(presenter), "ChatBridge")
    }

    fun attachTo(activity: Activity) = presenter.attachTo(activity)

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = FileSharer.onActivityResult(requestCode, resultCode, data)
}
