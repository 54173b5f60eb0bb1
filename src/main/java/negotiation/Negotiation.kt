/*
 * Content negotiation setup. Each registration ties a serialization converter to a content type
 * and a matcher, and NegotiationConfig keeps the registrations in the order they were added.
 */
package negotiation

import converters.SerializationConverter
import http.MediaTypeMatcher

class ConverterRegistration(val converter: SerializationConverter, val contentType: String, val contentTypeMatcher: MediaTypeMatcher)

class NegotiationConfig {
    val registrations = ArrayList<ConverterRegistration>()
}

object Matchers {
    /** The matcher of JSON content types. */
    val defaultMatcher = object : MediaTypeMatcher {}
}
