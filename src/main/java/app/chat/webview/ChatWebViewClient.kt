/*
 * Routes WebView navigation and load errors either to a ChatPresenter (kind 0) or, for the child
 * window made by ChatWebChromeClient (kind 1), into the activity's main web view. For the
 * presenter, both shouldOverrideUrlLoading overloads turn the target into a Uri and return the
 * presenter's decision. Network errors reach onClientError, and main-frame HTTP errors become a
 * ChatErrorMessage passed to showError. For a child window, each request-based navigation is
 * loaded in the host activity's web view.
 */
package app.chat.webview

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import errors.ChatErrorMessage
import io.flutter.plugins.urllauncher.WebViewActivity
import presenter.ChatPresenter

/**
 * [WebViewClient] that reports main-frame load errors to [ChatPresenter] and lets it decide on
 * URL loading, or, for a window opened by [ChatWebChromeClient], loads the requested URL in the
 * [WebViewActivity]'s web view.
 */
internal class ChatWebViewClient private constructor(
    val kind: Int,
    val owner: Any,
) : WebViewClient() {
    constructor(presenter: ChatPresenter) : this(kind = 0, owner = presenter)
    constructor(chromeClient: ChatWebChromeClient) : this(kind = 1, owner = chromeClient)

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean =
        when (kind) {
            // A null request gives a null uri, and the presenter receives it as is.
            0 -> {
                val uri = request?.url
                (owner as ChatPresenter).onClientUrlLoading(uri)
            }

            else -> {
                ((owner as ChatWebChromeClient).host as WebViewActivity).webview.loadUrl(request!!.url.toString())
                // Returning true stops the child from loading the URL itself, since the activity's
                // view loads it instead.
                true
            }
        }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        when (kind) {
            0 -> {
                // Failures of sub-resources such as images or scripts are ignored, so only the
                // page itself is reported.
                if (request.isForMainFrame) {
                    (owner as ChatPresenter).onClientError(
                        errorCode = error.errorCode,
                        description = error.description.toString(),
                        url = request.url.toString(),
                    )
                }
                // No super call: it would report a main-frame error again through the overload below.
            }

            else -> {
                super.onReceivedError(view, request, error)
            }
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse?,
    ) {
        when (kind) {
            0 -> {
                if (request.isForMainFrame) {
                    // Example: a 404 with reason "Not Found" yields "404 : <url>: Not Found".
                    // errorResponse must be non-null here.
                    val errorCode = errorResponse!!.statusCode
                    val description = errorResponse.reasonPhrase
                    val url = request.url.toString()
                    (owner as ChatPresenter).showError(
                        error =
                            ChatErrorMessage(
                                "$errorCode : $url: $description",
                                0,
                                false,
                            ),
                    )
                }
                super.onReceivedHttpError(view, request, errorResponse)
            }

            else -> {
                super.onReceivedHttpError(view, request, errorResponse)
            }
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?,
    ): Boolean =
        when (kind) {
            0 -> {
                // The string is parsed so the presenter sees the same Uri type as the
                // request-based overload gets, and a null url stays null.
                val uri = url?.let { Uri.parse(it) }
                (owner as ChatPresenter).onClientUrlLoading(uri)
            }

            else -> {
                // Child windows take the default decision here, since only the request-based
                // overload redirects.
                super.shouldOverrideUrlLoading(view, url)
            }
        }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String,
    ) {
        when (kind) {
            // This older callback carries no frame information, so every error it reports reaches
            // the presenter.
            0 -> {
                (owner as ChatPresenter).onClientError(
                    errorCode = errorCode,
                    description = description,
                    url = failingUrl,
                )
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            else -> {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }
    }
}
