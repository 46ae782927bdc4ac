/*
 * Contract for the persisted key-value state that the client, the device identity and the event
 * queue share; SharedPrefsStore implements it.
 */
package io.telvato.internal

interface KeyValueStore {
    fun getString(key: String): String?

    /** A null [value] removes the key. */
    fun putString(key: String, value: String?)

    /** An absent key reads as [default]. */
    fun getBoolean(key: String, default: Boolean = false): Boolean

    fun putBoolean(key: String, value: Boolean)

    fun remove(key: String)
}
