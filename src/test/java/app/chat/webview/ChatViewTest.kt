package app.chat.webview

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import common.ChatLog
import common.FileSharer
import common.LogLevel
import di.SdkModule
import errors.ChatErrorMessage
import io.flutter.plugins.urllauncher.WebViewActivity
import kotlinx.serialization.json.JsonElement
import localhost.LocalFolderEngine
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdk.FileChooserSdk
import java.io.File

/** Runs the main looper until [done] holds, while background work posts to it. */
fun idleMainUntil(done: () -> Boolean) {
    // Gives up after 500 rounds of about 10 ms each (roughly five seconds) without failing; the
    // caller's next assertion then reports the problem.
    repeat(500) {
        // Runs the tasks already posted to the paused main looper, such as the presenter's
        // coroutine resuming after a fetch.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
}

/**
 * A minimal WebResourceRequest. Passing mainFrame = false makes it a subresource request, whose
 * errors the client is expected to drop.
 */
fun request(url: String, mainFrame: Boolean = true) =
    object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

@RunWith(RobolectricTestRunner::class)
class ChatViewTest {
    private val chatUrl = "https://secure.widgetvendor.example/chat/mobile.html"
    /**
     * setup() drives the activity to the resumed state, and its shadow records every activity it
     * starts.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = ChatView(activity)
    private val messages = ArrayList<Pair<JsonElement?, String>>()
    private val errors = ArrayList<String>()
    private val picked = ArrayList<Array<Uri?>?>()
    /**
     * Records each answer the page's file callback receives, including null for a cancelled pick.
     */
    private val callback = ValueCallback<Array<Uri?>?> { picked.add(it) }

    @Before
    fun start() {
        // initialize() returns any existing instance, so the instance is cleared first to get a
        // fresh module for each test.
        FileChooserSdk.instance = null
        FileChooserSdk.initialize(SdkModule(LocalFolderEngine(File("stubs/www"))))
        ChatLog.level = LogLevel.ERROR
        view.messageListener = { body, json ->
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            messages.add(body to json)
        }
        view.errorListener = { errors.add(it.message) }
    }

    private fun attach() {
        view.attachTo(activity)
        // Waits until the fetch has finished and loadUrl has run on the main looper.
        idleMainUntil { shadowOf(view).lastLoadedUrl != null }
    }

    /**
     * Returns the messages that ChatLog wrote, since ChatLog always uses the tag LiveChat.
     */
    private fun chatLogs() = ShadowLog.getLogsForTag("LiveChat").map { it.msg }

    @Test
    fun attachLoadsTheFetchedChatUrlWithTheClientsInPlace() {
        attach()
        // The view is expected to load exactly the URL that the stubbed fetch returns.
        assertEquals(chatUrl, shadowOf(view).lastLoadedUrl)
        assertTrue(shadowOf(view).webViewClient is ChatWebViewClient)
        assertTrue(shadowOf(view).webChromeClient is ChatWebChromeClient)
        assertTrue(shadowOf(view).getJavascriptInterface("ChatBridge") is ChatJsBridge)
        assertTrue(view.settings.javaScriptEnabled)
    }

    @Test
    fun aFailedFetchReachesTheErrorListener() {
        // Uses an engine over a missing folder. The test expects its 404 to surface as Call.body's
        // "HTTP 404" text, caught by attachTo and sent to the error listener.
        FileChooserSdk.instance = FileChooserSdk(SdkModule(LocalFolderEngine(File("no-such-folder"))))
        view.attachTo(activity)
        idleMainUntil { errors.isNotEmpty() }
        assertTrue(errors.single(), errors.single().contains("HTTP 404"))
        assertNull(shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun pageMessagesReachTheAppOnTheMainThread() {
        // Lets every ChatLog priority through, so the decode failure gets recorded.
        ChatLog.level = LogLevel.VERBOSE
        // No attach is needed here, because ChatView's init registers the bridge.
        val bridge = shadowOf(view).getJavascriptInterface("ChatBridge") as ChatJsBridge
        val json = """{"body":{"text":"hi"},"id":7}"""
        bridge.postMessage(json)
        // Neither a JSON null nor malformed text is expected to reach the listener.
        bridge.postMessage("null")
        bridge.postMessage("{not json")
        idleMainUntil { messages.isNotEmpty() }
        // Idles once more, so any message posted after the first is counted before single()
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(json, messages.single().second)
        // Only the body field is handed on as the decoded element; the id field is left out.
        assertEquals("""{"text":"hi"}""", messages.single().first.toString())
        assertTrue(chatLogs().any { it.startsWith("Failed to decode message: {not json") })
    }

    @Test
    fun linksOnTheChatHostStayAndOthersOpenOutside() {
        attach()
        val client = shadowOf(view).webViewClient
        // A link on the chat URL's host returns false, so the web view loads it and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://secure.widgetvendor.example/next")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // The String overload is expected to reach the same host check; a link to another host
        // starts an ACTION_VIEW intent and returns true.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/page"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://other.example/page", intent.dataString)
        // A null URL stays in the view, because onClientUrlLoading returns false for null.
        assertFalse(client.shouldOverrideUrlLoading(view, null as String?))
    }

    @Test
    fun mainFrameLoadErrorsReachTheApp() {
        val client = shadowOf(view).webViewClient
        val error =
            object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
            }
        // An error on a subframe is expected to be dropped.
        client.onReceivedError(view, request("https://a.example/", mainFrame = false), error)
        client.onReceivedError(view, request("https://a.example/"), error)
        client.onReceivedError(view, -6, "net::ERR_CONNECTION_REFUSED", "https://b.example/")
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null)
        // A main-frame HTTP error is reported with its status code, and its reason phrase as the
        // description.
        client.onReceivedHttpError(view, request("https://c.example/"), notFound)
        client.onReceivedHttpError(view, request("https://c.example/x.png", mainFrame = false), notFound)
        // Each entry follows onClientError's format; the subframe call and the subresource call
        // add nothing.
        assertEquals(
            listOf(
                "-2 : https://a.example/: net::ERR_NAME_NOT_RESOLVED",
                "-6 : https://b.example/: net::ERR_CONNECTION_REFUSED",
                "404 : https://c.example/: Not Found",
            ),
            errors,
        )
    }

    /**
     * Asks for multiple files; every other field stays empty or null.
     */
    private val multipleMode =
        object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }

    @Test
    fun pickedFilesComeBackToThePageOnce() {
        attach()
        val chrome = shadowOf(view).webChromeClient
        // Null params are expected to open a single-file picker; returning true tells the web view
        // the callback will be answered.
        assertTrue(chrome.onShowFileChooser(view, callback, null))
        val single = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, single.intent.action)
        assertEquals("*/*", single.intent.type)
        assertFalse(single.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        val uri = Uri.parse("content://files/1")
        // FileSharer claims its own request code and answers the page with the Intent's single
        // data Uri.
        assertTrue(view.handleActivityResult(single.requestCode, Activity.RESULT_OK, Intent().setData(uri)))
        // A second result finds no waiting callback, because pendingFilePathCallback cleared it,
        // so picked keeps only one entry.
        view.handleActivityResult(single.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(uri), picked.single()!!.toList())

        chrome.onShowFileChooser(view, callback, multipleMode)
        val multiple = shadowOf(activity).nextStartedActivityForResult
        assertTrue(multiple.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val two = Intent().apply {
            // The two Uris arrive as clip data, which FileSharer reads before data, giving one
            // array element per clip item.
            clipData = ClipData.newRawUri("", Uri.parse("content://files/2")).apply { addItem(ClipData.Item(Uri.parse("content://files/3"))) }
        }
        view.handleActivityResult(FileSharer.REQUEST_CODE, Activity.RESULT_OK, two)
        assertEquals(listOf("content://files/2", "content://files/3"), picked[1]!!.map { it.toString() })

        chrome.onShowFileChooser(view, callback, null)
        // A cancelled pick answers the page with null, which becomes the third entry.
        view.handleActivityResult(FileSharer.REQUEST_CODE, Activity.RESULT_CANCELED, null)
        assertEquals(3, picked.size)
        assertNull(picked[2])
    }

    @Test
    fun fileChooserWithoutPickerAttachmentOrSdk() {
        val chrome = shadowOf(view).webChromeClient
        // Before attachTo, the delegate is null. The chooser still returns true, logs the message
        // below and starts nothing. It also answers the callback, which is why the later answer
        // lands in picked[1].
        assertTrue(chrome.onShowFileChooser(view, callback, null))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(chatLogs().contains("File sharing is not set up. Call attachTo() to set it up"))

        attach()
        // With activity checking on, starting an intent that no activity resolves throws; the
        // chooser is expected to answer with an empty array.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(chrome.onShowFileChooser(view, callback, null))
        assertEquals(0, picked[1]!!.size)

        FileChooserSdk.instance = null
        // With no SDK instance, the chooser is expected to throw IllegalStateException instead of
        // answering.
        assertTrue(runCatching { chrome.onShowFileChooser(view, callback, null) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun consoleMessagesAreLoggedOnlyAtVerbose() {
        val chrome = shadowOf(view).webChromeClient
        // At level ERROR (priority 6), a console line logged at VERBOSE (priority 2) fails
        // ChatLog's priority check and is dropped.
        chrome.onConsoleMessage(ConsoleMessage("quiet", "page.js", 1, ConsoleMessage.MessageLevel.LOG))
        ChatLog.level = LogLevel.VERBOSE
        chrome.onConsoleMessage(ConsoleMessage("loud", "page.js", 2, ConsoleMessage.MessageLevel.LOG))
        val logged = ShadowLog.getLogsForTag("LiveChat").filter { it.msg.startsWith("onConsoleMessage") }
        assertEquals(listOf("onConsoleMessage: loud"), logged.map { it.msg })
        assertEquals(Log.VERBOSE, logged.single().type)
    }

    @Test
    fun aNewWindowLoadsItsUrlInTheActivitysWebView() {
        val intent = Intent().putExtra("url", "https://site.example/")
        // On creation, the host activity loads the url extra in its own web view.
        val host = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals("https://site.example/", shadowOf(host.webview).lastLoadedUrl)
        val transport = host.webview.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        // A window request that carries a transport message is expected to be accepted, with the
        // new child view placed in the transport.
        assertTrue(shadowOf(host.webview).webChromeClient.onCreateWindow(host.webview, false, true, message))
        val child = transport.webView as WebView
        // The child's client is expected to send its navigation to the host's web view and report
        // it as handled, so the child itself loads nothing.
        assertTrue(shadowOf(child).webViewClient.shouldOverrideUrlLoading(child, request("https://popup.example/")))
        assertEquals("https://popup.example/", shadowOf(host.webview).lastLoadedUrl)
        assertNull(shadowOf(child).lastLoadedUrl)
    }
}
