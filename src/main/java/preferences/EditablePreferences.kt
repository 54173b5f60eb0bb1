/*
 * Treats editable preferences as a mutable map from key to value.
 */
package preferences

typealias EditablePreferences = MutableMap<String, Any?>
