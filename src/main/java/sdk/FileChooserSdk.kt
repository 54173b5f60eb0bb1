package sdk

import android.net.Uri
import android.webkit.ValueCallback
import di.SdkModule

/** The SDK's single instance: its module and the page's callback waiting for picked files. */
class FileChooserSdk(val module: SdkModule) {
    var filePathCallback: ValueCallback<Array<Uri?>?>? = null

    companion object {
        var instance: FileChooserSdk? = null

        fun initialize(module: SdkModule = SdkModule()): FileChooserSdk =
            instance ?: FileChooserSdk(module).also { instance = it }
    }
}
