/*
 * Reflection wrappers. ClassRef holds a Java class. TypeDescription presents that class as a
 * non-null KType with no arguments and no annotations. ReflectionFactory creates both from a
 * Class.
 */
package reflection

import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

class ClassRef(val jClass: Class<*>) {
    fun simpleName(): String = jClass.simpleName
}

/** The non-null type of a class without type arguments. */
class TypeDescription(val classRef: ClassRef) : KType {
    /**
     * Maps the Java class to its KClass; for example, String::class.java gives String::class.
     */
    override val classifier: KClassifier get() = classRef.jClass.kotlin
    override val arguments: List<KTypeProjection> get() = emptyList()
    override val isMarkedNullable: Boolean get() = false
    override val annotations: List<Annotation> get() = emptyList()

    /** The class's name, qualified or simple. */
    fun describe(qualified: Boolean): String = if (qualified) classRef.jClass.name else classRef.simpleName()
}

object ReflectionFactory {
    fun classOf(jClass: Class<*>) = ClassRef(jClass)

    fun typeOf(jClass: Class<*>) = TypeDescription(ClassRef(jClass))
}

object StringCompanion {
    /**
     * String's companion object, the receiver that support.Serializers.serializerFor takes.
     */
    val instance = String.Companion
}
