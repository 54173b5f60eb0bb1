package http

enum class RequestMethod { GET }

object UrlBuilders {
    /** Replaces the whole of [url] with [urlString]. */
    fun takeFrom(url: StringBuilder, urlString: String) {
        url.setLength(0)
        url.append(urlString)
    }
}

object ContentTypes {
    const val json = "application/json"
}

/** Tells which content types a converter serves. */
interface MediaTypeMatcher

/** RFC 3986's character sets, as bytes. */
object UrlEncoding {
    val unreservedBytes = (('a'..'z') + ('A'..'Z') + ('0'..'9') + "-._~".toList()).map { it.code.toByte() }.toSet()
    val reservedBytes = ":/?#[]@!$&'()*+,;=".map { it.code.toByte() }.toSet()

    fun percentEncode(value: Byte) = "%%%02X".format(value.toInt() and 0xff)
}
