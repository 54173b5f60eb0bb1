package model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A message that the chat page posts; [body] is whatever JSON value it carries. */
@Serializable
class ChatMessage(val body: JsonElement? = null)

enum class FilePickerMode { SINGLE, MULTIPLE }
