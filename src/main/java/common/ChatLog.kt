package common

import android.util.Log
import kotlinx.serialization.json.Json

/** The levels that [ChatLog] writes, in the order of android.util.Log's priorities. */
enum class LogLevel(val priority: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    ;

    /** True when a message at this level is written while the log is set to [level]. */
    fun isLoggable(level: LogLevel): Boolean = priority >= level.priority
}

/** The library's log: writes through android.util.Log when [level] admits the priority. */
object ChatLog {
    var level = LogLevel.ERROR

    fun log(priority: Int, message: String, throwable: Throwable?) {
        if (priority >= level.priority) {
            Log.println(priority, "LiveChat", if (throwable == null) message else "$message\n${Log.getStackTraceString(throwable)}")
        }
    }
}

object ChatJson {
    val json = Json { ignoreUnknownKeys = true }
}
