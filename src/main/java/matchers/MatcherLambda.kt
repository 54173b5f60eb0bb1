package matchers

import http.MediaTypeMatcher

/** Serves [contentType] alone. */
class MatcherLambda(val contentType: String, val caseIndex: Int) : MediaTypeMatcher
