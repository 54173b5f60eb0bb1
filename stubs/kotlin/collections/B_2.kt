// Stand-in for an outside build's name of the annotation list, read by SetupLambda case 17.
package kotlin.collections

typealias B_2 = List<Annotation>
