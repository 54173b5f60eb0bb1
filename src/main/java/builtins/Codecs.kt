package builtins

import descriptors.Descriptor
import descriptors.DescriptorImpl
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.StructureKind

/** Writes and reads one type; [descriptor] describes it. */
fun interface Codec {
    fun descriptor(): Descriptor
}

object StringCodec {
    val descriptor: Descriptor = DescriptorImpl("kotlin.String", PrimitiveKind.STRING, emptyList(), emptyList())
}

class EnumCodec(val annotations: List<Annotation>)

class TripleCodec(val first: Codec, val second: Codec, val third: Codec)

/** The descriptor of a class whose serializer the compiler generated. */
class GeneratedDescriptor(serialName: String, val names: List<String>, elements: List<Descriptor>) :
    DescriptorImpl(serialName, StructureKind.CLASS, names, elements) {
    fun elementAt(index: Int) = elementDescriptors[index]
}
