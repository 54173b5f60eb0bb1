package example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.chat.webview.ChatView
import di.SdkModule
import localhost.LocalFolderEngine
import sdk.FileChooserSdk
import java.io.File

/** The host app's part: starts the SDK, shows the chat view, attaches it and logs what it reports. */
class ExampleActivity : Activity() {
    lateinit var chatView: ChatView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The widget's host is stood in for by the files under stubs/www.
        FileChooserSdk.initialize(SdkModule(LocalFolderEngine(File("stubs/www"))))
        chatView = ChatView(this)
        chatView.messageListener = { body, json -> Log.i("Example", "message $body from $json") }
        chatView.errorListener = { Log.i("Example", "error ${it.message}") }
        setContentView(chatView)
        chatView.attachTo(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        chatView.handleActivityResult(requestCode, resultCode, data)
    }
}
