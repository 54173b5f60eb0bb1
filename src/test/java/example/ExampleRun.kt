/*
 * Runs ExampleActivity under Robolectric and waits until its ChatView has loaded a URL. The test
 * then acts as the chat page: it posts a message through the "ChatBridge" JavaScript interface and
 * reports a load failure through the view's WebViewClient. It waits until the activity's message
 * and error listeners have each logged under tag "Example", then prints those lines.
 */
package example

import app.chat.webview.ChatJsBridge
import app.chat.webview.idleMainUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the example under Robolectric and plays the chat page's part: one message, one failed load. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val view = Robolectric.buildActivity(ExampleActivity::class.java).setup().get().chatView
        // The load is not done yet when setup returns, so wait until the shadow records a URL.
        idleMainUntil { shadowOf(view).lastLoadedUrl != null }
        println("Chat view loaded: ${shadowOf(view).lastLoadedUrl}")
        val bridge = shadowOf(view).getJavascriptInterface("ChatBridge") as ChatJsBridge
        bridge.postMessage("""{"body":{"text":"Hello"}}""")
        // This four-argument onReceivedError overload is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        shadowOf(view).webViewClient.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://offline.example/")
        // Two entries are expected: one from messageListener and one from errorListener.
        idleMainUntil { ShadowLog.getLogsForTag("Example").size == 2 }
        ShadowLog.getLogsForTag("Example").forEach { println("Example logged: ${it.msg}") }
    }
}
