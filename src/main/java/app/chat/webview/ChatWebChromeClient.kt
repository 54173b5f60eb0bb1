/*
 * Which behaviour every override uses depends on kind, which the public constructor sets: 0 for a
 * presenter, 1 for an activity. Any other case falls back to WebChromeClient defaults. For a
 * presenter, a file chooser request stores the page's callback on FileChooserSdk and then launches
 * the single- or multiple-file launcher of the presenter's file share delegate. Console messages
 * are logged at verbose level. For an activity, a new window gets a child WebView whose
 * ChatWebViewClient sends its navigations to the activity's own web view.
 */
package app.chat.webview

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import common.ChatLog
import common.FileSharer
import common.LogLevel
import io.flutter.plugins.urllauncher.WebViewActivity
import model.FilePickerMode
import presenter.ChatPresenter
import sdk.FileChooserSdk

/**
 * [WebChromeClient] that logs console messages and opens the file picker for a [ChatPresenter],
 * or opens new windows for a [WebViewActivity].
 */
internal class ChatWebChromeClient private constructor(
    val kind: Int,
    val host: Any,
) : WebChromeClient() {
    constructor(presenter: ChatPresenter) : this(kind = 0, host = presenter)
    constructor(activity: WebViewActivity) : this(kind = 1, host = activity)

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?,
    ): Boolean =
        when (kind) {
            // Builds a child WebView on the activity web view's context and hands it back through
            // the WebViewTransport. resultMsg must be non-null here.
            1 -> {
                // The client is built from this chrome client, so the child's request-based
                // navigations load in the host activity's webview.
                val webViewClient = ChatWebViewClient(this)

                val child = WebView((host as WebViewActivity).webview.context)
                child.webViewClient = webViewClient

                (resultMsg!!.obj as WebView.WebViewTransport).webView = child
                // Sending the message completes window creation with the child, and returning true
                // tells WebView that a window was created.
                resultMsg.sendToTarget()
                true
            }

            else -> super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }

    override fun onShowFileChooser(
        view: WebView?,
        filePathCallback: ValueCallback<Array<Uri?>?>?,
        params: FileChooserParams?,
    ): Boolean =
        when (kind) {
            0 -> {
                val fileShareConfig = (host as ChatPresenter).fileShareConfig

                // Example: MODE_OPEN_MULTIPLE selects MULTIPLE, while MODE_OPEN, MODE_SAVE or null
                // params select SINGLE.
                val mode =
                    if (params?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        FilePickerMode.MULTIPLE
                    } else {
                        FilePickerMode.SINGLE
                    }

                if (fileShareConfig.delegate == null) {
                    ChatLog.log(Log.ERROR, "File sharing is not set up. Call attachTo() to set it up", null)
                    // Cancel the request, so that the page can ask for files again
                    filePathCallback?.onReceiveValue(null)
                } else {
                    when (mode) {
                        FilePickerMode.SINGLE -> {
                            val delegate = fileShareConfig.delegate
                            if (delegate != null) {
                                // Without an initialized SDK an IllegalStateException leaves this
                                // method before the callback is stored.
                                val sdk =
                                    FileChooserSdk.instance
                                        ?: throw IllegalStateException("SDK not initialized. Call initialize() first")
                                // It is set before launch, so the callback is already stored when
                                // the picker starts or when the catch block below runs.
                                sdk.filePathCallback = filePathCallback
                                try {
                                    delegate.singleFileLauncher!!.launch("*/*")
                                } catch (e: ActivityNotFoundException) {
                                    // No picker available: answer the page with an empty selection
                                    if (FileChooserSdk.instance == null) {
                                        throw IllegalStateException("SDK not initialized. Call initialize() first")
                                    }
                                    // If FileSharer returns no pending callback, nothing is
                                    // answered.
                                    FileSharer.pendingFilePathCallback()?.onReceiveValue(emptyArray())
                                }
                            }
                        }

                        // This follows the same sequence as SINGLE but uses the multiple-files
                        // launcher.
                        FilePickerMode.MULTIPLE -> {
                            val delegate = fileShareConfig.delegate
                            if (delegate != null) {
                                val sdk =
                                    FileChooserSdk.instance
                                        ?: throw IllegalStateException("SDK not initialized. Call initialize() first")
                                sdk.filePathCallback = filePathCallback
                                try {
                                    delegate.multipleFilesLauncher!!.launch("*/*")
                                } catch (e: ActivityNotFoundException) {
                                    // No picker available: answer the page with an empty selection
                                    if (FileChooserSdk.instance == null) {
                                        throw IllegalStateException("SDK not initialized. Call initialize() first")
                                    }
                                    FileSharer.pendingFilePathCallback()?.onReceiveValue(emptyArray())
                                }
                            }
                        }
                    }
                }
                // Returning true tells WebView this client handles the callback in every presenter
                // case, including the branch above that answered with null.
                true
            }

            else -> super.onShowFileChooser(view, filePathCallback, params)
        }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean =
        when (kind) {
            0 -> {
                val message = "onConsoleMessage: ${consoleMessage?.message()}"
                // The console text is logged only when ChatLog's level admits VERBOSE. The super
                // result still decides whether WebView also handles the message.
                if (LogLevel.VERBOSE.isLoggable(ChatLog.level)) {
                    Log.v("LiveChat", message)
                }
                super.onConsoleMessage(consoleMessage)
            }

            else -> {
                super.onConsoleMessage(consoleMessage)
            }
        }
}
