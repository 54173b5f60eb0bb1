/*
 * A thread-safe map of attributes, backed by ConcurrentHashMap; Client.attributes uses it.
 */
package util

typealias AttributeMap = java.util.concurrent.ConcurrentHashMap<Any, Any>
