package app.util

import android.content.Context
import java.util.Collections

/**
 * Keys of the events already sent once per auction, kept across app starts.
 */
class UniqueAdStore(context: Context) {
    private val preferences = context.getSharedPreferences("privonor_wave_unique_ads", Context.MODE_PRIVATE)
    private val ids: MutableSet<String> =
        Collections.synchronizedSet(HashSet(preferences.getStringSet(KEY, emptySet()).orEmpty()))

    fun ids(): MutableSet<String> = ids

    fun persist() {
        preferences.edit().putStringSet(KEY, synchronized(ids) { HashSet(ids) }).apply()
    }

    private companion object {
        const val KEY = "ids"
    }
}
