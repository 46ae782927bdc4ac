/*
 * Keeps one identifier per install by writing whatever it resolves back to the store under the
 * given key.
 */
package io.telvato.internal

import java.util.UUID

// Resolves the install identifier.
// Preference order: persisted cache → fresh App Set ID fetch → random UUID
// fallback. The resolved value is persisted so later calls in the same
// install return the same value.
internal class DeviceIdentity(
    private val store: KeyValueStore,
    private val storeKey: String,
    private val appSetIdProvider: AppSetIdProvider,
) : DeviceIdProvider {

    override suspend fun resolve(): String {
        // An empty cached value counts as missing, so it triggers a fresh fetch and gets
        // overwritten.
        store.getString(storeKey)?.takeIf { it.isNotEmpty() }?.let { return it }
        val fetched = appSetIdProvider.fetchAppSetId()
        // An empty App Set ID is treated like a failed fetch and replaced by a random UUID.
        val resolved = fetched?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        store.putString(storeKey, resolved)
        return resolved
    }
}
