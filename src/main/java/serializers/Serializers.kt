package serializers

import reflection.ClassRef

/** Serializes subclasses of [baseClass] as a type name and a value. */
class PolymorphicCodec(val baseClass: ClassRef, val annotations: List<Annotation>)

/** A converter's configuration; case 2 is the default one, which changes nothing. */
class SerializerLambda(val caseIndex: Int) : (Any?) -> Unit {
    override fun invoke(converter: Any?) {}
}
