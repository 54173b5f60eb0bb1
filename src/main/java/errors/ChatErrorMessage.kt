package errors

/** An error that the chat view reports to the app. */
data class ChatErrorMessage(val message: String, val code: Int, val fatal: Boolean)
