package factories

import util.AttributeMap

/** Case 4 makes a new, empty plugin registry. */
class FactoryLambda(val caseIndex: Int) : java.util.function.Function<Any, Any> {
    override fun apply(key: Any): Any = AttributeMap()
}
