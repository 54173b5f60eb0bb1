/*
 * Tests that WidgetUrlFetcher returns the chatUrl field of the JSON document it fetches. The
 * fetcher's engine records each request's method and URL, then serves the request from a temporary
 * folder, so each test can rewrite the file and check both the result and the requests made.
 */
package app.sdk.setup

import di.SdkModule
import http.RequestMethod
import httpclient.Engine
import kotlinx.coroutines.runBlocking
import localhost.LocalFolderEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.nio.file.Files

class WidgetUrlFetcherTest {
    private val folder = Files.createTempDirectory("www").toFile()
    /**
     * LocalFolderEngine looks files up by URL path only, so this path must match the requested
     * URL's path. The parent folders are created here so that writeText can succeed.
     */
    private val document = File(folder, "app/mobile/urls.json").apply { parentFile.mkdirs() }
    private val requests = ArrayList<Pair<RequestMethod, String>>()
    private val fetcher =
        WidgetUrlFetcher(
            SdkModule(Engine { request ->
                requests.add(request.method to request.url.toString())
                LocalFolderEngine(folder).execute(request)
            }),
        )

    @Test
    fun eachFetchGetsTheServedChatUrl() {
        document.writeText("""{"chatUrl":"https://one.example/","other":[1,2]}""")
        assertEquals("https://one.example/", runBlocking { fetcher.fetch() })
        // The second fetch must see the rewritten file, and the extra "other" field in the first
        // document is ignored.
        document.writeText("""{"chatUrl":"https://two.example/"}""")
        assertEquals("https://two.example/", runBlocking { fetcher.fetch() })
        val get = RequestMethod.GET to "https://cdn.widgetvendor.example/app/mobile/urls.json"
        // Two identical GETs show that each fetch sends its own request.
        assertEquals(listOf(get, get), requests)
    }

    /**
     * A document with no chatUrl field ends in a NullPointerException.
     */
    @Test(expected = NullPointerException::class)
    fun aDocumentWithoutChatUrlThrows() {
        document.writeText("""{"other":true}""")
        runBlocking { fetcher.fetch() }
    }
}
