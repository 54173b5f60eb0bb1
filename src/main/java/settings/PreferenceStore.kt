package settings

import preferences.EditablePreferences

/** The preference that holds one string value, and the last value written to it. */
class PreferenceStore {
    companion object {
        const val KEY = "value"

        var current: String? = null
            private set

        fun store(preferences: EditablePreferences, value: String) {
            current = value
        }
    }
}
