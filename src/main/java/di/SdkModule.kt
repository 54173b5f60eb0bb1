package di

import common.ChatJson
import httpclient.Client
import httpclient.Engine
import httpclient.UrlConnectionEngine
import json.JsonFormat

/** What the SDK's parts share: the JSON format and the HTTP client that sends through [engine]. */
class SdkModule(engine: Engine = UrlConnectionEngine(), val json: JsonFormat = ChatJson.json) {
    val httpClient = Client(engine, json)
}
