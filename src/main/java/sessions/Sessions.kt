package sessions

import java.util.UUID

class SessionData(val sessionId: String, val backgroundTime: Long?, val processData: Map<String, String>?)

class SessionGenerator {
    /** A new random session id, whatever the [previous] session was. */
    fun generate(previous: SessionData?): String = UUID.randomUUID().toString().replace("-", "")
}

class SessionDefaults(val generator: SessionGenerator)
