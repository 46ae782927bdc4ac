/*
 * Holds the fields of an install lookup and serializes them into UTF-8 JSON bytes for a request
 * body.
 */
package io.telvato.internal.net

import org.json.JSONObject

/// A request to resolve an install → the matched click.
internal data class InstallRequest(
    /// Project identifier.
    val bundleId: String,
    /// Platform tag.
    val platform: String,
    val clickId: String?,
    val deviceId: String?,
    /// User consent flag sent with the request.
    val consentGranted: Boolean,
) {
    fun toJsonBytes(): ByteArray =
        JSONObject()
            .apply {
                put("identifier", bundleId)
                put("platform", platform)
                // A null clickId or deviceId leaves its key out rather than writing JSON null, so
                // a request with only deviceId set yields four keys.
                clickId?.let { put("clickId", it) }
                deviceId?.let { put("deviceId", it) }
                put("consent", consentGranted)
            }.toString()
            .toByteArray(Charsets.UTF_8)
}
