/*
 * Holds the fields of an open request and turns them into UTF-8 encoded JSON bytes for sending.
 */
package io.telvato.internal.net

import org.json.JSONObject

internal data class OpenRequest(
    val bundleId: String,
    val platform: String?,
    val clickId: String?,
    val deviceId: String?,
    val host: String?,
    val slug: String?,
) {
    fun toJsonBytes(): ByteArray {
        val obj = JSONObject()
        obj.put("identifier", bundleId)
        // A null field is skipped, so its key is left out instead of being set to JSON null;
        // identifier is always written.
        platform?.let { obj.put("platform", it) }
        clickId?.let { obj.put("clickId", it) }
        deviceId?.let { obj.put("deviceId", it) }
        host?.let { obj.put("host", it) }
        slug?.let { obj.put("slug", it) }
        return obj.toString().toByteArray(Charsets.UTF_8)
    }
}
