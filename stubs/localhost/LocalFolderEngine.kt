// Stand-in for the widget's host: answers each request from a local folder by the request's
// path, and a missing file with 404.
package localhost

import httpclient.Engine
import request.RequestBuilder
import java.io.File
import java.net.URI

class LocalFolderEngine(private val folder: File) : Engine {
    override fun execute(request: RequestBuilder): Pair<Int, String> {
        val file = File(folder, URI(request.url.toString()).path)
        return if (file.isFile) 200 to file.readText() else 404 to ""
    }
}
