/*
 * Returns the kotlinx String serializer, reached through String's companion object.
 */
package support

import kotlinx.serialization.builtins.serializer

object Serializers {
    fun serializerFor(companion: String.Companion) = companion.serializer()
}
