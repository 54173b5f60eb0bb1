package common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import sdk.FileChooserSdk

/** Hands the file picker's result back to the page that asked for it. */
object FileSharer {
    const val REQUEST_CODE = 4821

    /** Takes the page's waiting callback from the SDK, so that it is answered once. */
    fun pendingFilePathCallback(): ValueCallback<Array<Uri?>?>? {
        val sdk = FileChooserSdk.instance ?: return null
        return sdk.filePathCallback.also { sdk.filePathCallback = null }
    }

    /** Answers the page with the picked Uris, or null when the pick was cancelled. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        val clip = data?.clipData
        val uris: Array<Uri?>? =
            when {
                resultCode != Activity.RESULT_OK || data == null -> null
                clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                else -> arrayOf(data.data)
            }
        pendingFilePathCallback()?.onReceiveValue(uris)
        return true
    }
}
