/*
 * Implements KeyValueStore on a private SharedPreferences file named by the caller. Every write
 * uses apply, which commits to memory at once and writes to disk asynchronously.
 */
package io.telvato.internal

import android.content.Context
import android.content.SharedPreferences

internal class SharedPrefsStore(context: Context, name: String) : KeyValueStore {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String?) {
        prefs.edit().apply {
            // Passing null deletes the key rather than storing a null value.
            if (value == null) remove(key) else putString(key, value)
        }.apply()
    }

    override fun getBoolean(key: String, default: Boolean): Boolean =
        prefs.getBoolean(key, default)

    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
