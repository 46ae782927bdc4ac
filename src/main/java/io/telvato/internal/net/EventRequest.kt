/*
 * Holds one event's fields and converts them to and from a JSON object, and toJsonBytes gives the
 * UTF-8 request body. Optional fields that are null are left out on write and read back as null.
 */
package io.telvato.internal.net

import org.json.JSONObject

/**
 * The wire body of an event request.
 * [toJsonBytes] gives its UTF-8 encoded JSON payload.
 */
internal data class EventRequest(
    val bundleId: String,
    val eventName: String,
    val value: Double?,
    val currency: String?,
    val platform: String?,
    val clickId: String?,
    val deviceId: String?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("identifier", bundleId)
        put("name", eventName)
        value?.let { put("value", it) }
        currency?.let { put("currency", it) }
        platform?.let { put("platform", it) }
        clickId?.let { put("clickId", it) }
        deviceId?.let { put("deviceId", it) }
    }

    fun toJsonBytes(): ByteArray = toJson().toString().toByteArray(Charsets.UTF_8)

    companion object {
        // getString throws JSONException when identifier or name is missing. isNull is also true
        // for absent keys, so optional fields that were left out come back as null.
        fun fromJson(obj: JSONObject): EventRequest = EventRequest(
            bundleId = obj.getString("identifier"),
            eventName = obj.getString("name"),
            value = if (obj.isNull("value")) null else obj.getDouble("value"),
            currency = if (obj.isNull("currency")) null else obj.getString("currency"),
            platform = if (obj.isNull("platform")) null else obj.getString("platform"),
            clickId = if (obj.isNull("clickId")) null else obj.getString("clickId"),
            deviceId = if (obj.isNull("deviceId")) null else obj.getString("deviceId"),
        )
    }
}
