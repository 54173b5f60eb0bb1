package models

import kotlinx.serialization.Serializable

/** The widget's URL document. */
@Serializable
class ChatWidgetUrls(val chatUrl: String? = null)
