/*
 * Names kotlinx Json as the format that the client and the converters use.
 */
package json

typealias JsonFormat = kotlinx.serialization.json.Json
