/*
 * Fetches a JSON document of widget URLs with a GET request through the module's HTTP client,
 * decodes the body into ChatWidgetUrls and returns its chatUrl; the !! makes a missing chatUrl
 * throw.
 */
package app.sdk.setup

import di.SdkModule

import http.RequestMethod
import http.UrlBuilders

import models.ChatWidgetUrls

import reflection.ReflectionFactory

import request.RequestBuilder

import statements.RequestStatement

import types.TypeToken

class WidgetUrlFetcher(private val deps: SdkModule) {
    suspend fun fetch(): String {
        val builder = RequestBuilder()
        val urlString = "https://cdn.widgetvendor.example/app/mobile/urls.json"
        UrlBuilders.takeFrom(builder.url, urlString)
        builder.method = RequestMethod.GET
        val statement = RequestStatement(builder, deps.httpClient)
        val response = statement.execute()
        // The full reflected type is optional: if typeOf throws, decoding proceeds with the class
        // alone.
        val typeInfo = TypeToken(ReflectionFactory.classOf(ChatWidgetUrls::class.java), try {
            ReflectionFactory.typeOf(ChatWidgetUrls::class.java)
        } catch (th: Throwable) {
            null
        })
        val obj = response.call().body(typeInfo)
        return (obj as ChatWidgetUrls).chatUrl!!
    }
}
