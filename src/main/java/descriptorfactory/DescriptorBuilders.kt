package descriptorfactory

import descriptors.Descriptor
import descriptors.DescriptorImpl
import kotlinx.serialization.descriptors.SerialKind

object DescriptorBuilders {
    /** A descriptor of [kind] with no elements; [typeParameters] are not kept. */
    fun build(serialName: String, kind: SerialKind, typeParameters: Array<Descriptor>): Descriptor =
        DescriptorImpl(serialName, kind, emptyList(), emptyList())
}
