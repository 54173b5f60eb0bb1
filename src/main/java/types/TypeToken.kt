/*
 * Pairs a class reference with an optional type; Call.body reads only the classRef.
 */
package types

import reflection.ClassRef
import reflection.TypeDescription

class TypeToken(val classRef: ClassRef, val type: TypeDescription?)
