/*
 * Describes serialized types. Descriptor gives a serial name. DescriptorImpl adds a kind plus
 * element names and element descriptors, kept as two parallel lists. DescriptorBuilder collects
 * the same two lists while a class descriptor is being assembled.
 */
package descriptors

import kotlinx.serialization.descriptors.SerialKind

/** Describes a serialized type by its serial name. */
interface Descriptor {
    fun serialName(): String
}

open class DescriptorImpl(
    private val serialName: String,
    val kind: SerialKind,
    val elementNames: List<String>,
    val elementDescriptors: List<Descriptor>,
) : Descriptor {
    override fun serialName() = serialName
}

/** Collects a class descriptor's elements and annotations. */
class DescriptorBuilder {
    val elementNames = ArrayList<String>()
    val elementDescriptors = ArrayList<Descriptor>()
    var annotations: List<Annotation> = emptyList()

    companion object {
        // Appends to both lists together, so index i names and describes the same element.
        fun element(builder: DescriptorBuilder, name: String, descriptor: Descriptor) {
            builder.elementNames.add(name)
            builder.elementDescriptors.add(descriptor)
        }
    }
}

object ContextualKind {
    val instance = SerialKind.CONTEXTUAL
}
