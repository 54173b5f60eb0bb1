package filesharing

import android.app.Activity
import android.content.Intent
import common.FileSharer

/** File sharing of a chat view; [delegate] is set once the view is attached to an activity. */
class FileShareConfig {
    var delegate: FileShareDelegate? = null
}

class FileShareDelegate(activity: Activity) {
    val singleFileLauncher: FileLauncher? = FileLauncher(activity, false)
    val multipleFilesLauncher: FileLauncher? = FileLauncher(activity, true)
}

/** Starts the system file picker from [activity]; its result comes back to [FileSharer]. */
class FileLauncher(private val activity: Activity, private val multiple: Boolean) {
    fun launch(mimeType: String) {
        val intent =
            Intent(Intent.ACTION_GET_CONTENT)
                .setType(mimeType)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        activity.startActivityForResult(intent, FileSharer.REQUEST_CODE)
    }
}
