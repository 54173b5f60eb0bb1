// Stand-in for the Flutter url_launcher plugin's web page activity: shows the URL it is started
// with (extra "url") in [webview], and opens the page's new windows through ChatWebChromeClient.
package io.flutter.plugins.urllauncher

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import app.chat.webview.ChatWebChromeClient

class WebViewActivity : Activity() {
    lateinit var webview: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webview = WebView(this)
        webview.settings.javaScriptEnabled = true
        webview.settings.setSupportMultipleWindows(true)
        webview.webChromeClient = ChatWebChromeClient(this)
        setContentView(webview)
        webview.loadUrl(intent.getStringExtra("url")!!)
    }
}
