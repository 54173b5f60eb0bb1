// Stand-in for the Flutter url_launcher plugin's web page activity: shows the URL it is started
// with (extra "url") in its web view [i], and opens the page's new windows through ChatWebChromeClient.
package io.flutter.plugins.urllauncher

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import app.chat.webview.ChatWebChromeClient

class WebViewActivity : Activity() {
    lateinit var i: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        i = WebView(this)
        i.settings.javaScriptEnabled = true
        i.settings.setSupportMultipleWindows(true)
        i.webChromeClient = ChatWebChromeClient(this)
        setContentView(i)
        i.loadUrl(intent.getStringExtra("url")!!)
    }
}
