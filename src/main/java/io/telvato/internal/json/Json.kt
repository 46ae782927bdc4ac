/*
 * Converts JSON text into attribution, event-ack and deep-link values using org.json, and writes
 * attributions back as JSON. parseAttribution reads the top-level fields and passes the nested
 * deepLink object to parseDeepLink. writeAttribution omits null fields, so parsing its output
 * gives the same nulls back. Private helpers treat an absent key and a JSON null alike, and nested
 * string maps keep the order in which the parser yields their keys.
 */
package io.telvato.internal.json

import io.telvato.model.TelvaToAttribution
import io.telvato.model.TelvaToDeepLink
import io.telvato.model.TelvaToEventResult
import org.json.JSONObject

/**
 * Small hand-rolled JSON mapper. Keys are used exactly as written; no snake_case.
 * Thin wrappers over [org.json.JSONObject].
 */
internal object Json {

    /** Map an event result body → [TelvaToAttribution]. */
    fun parseAttribution(body: String): TelvaToAttribution {
        // The JSONObject constructor throws JSONException when the body is malformed or is not an
        // object, and this method lets that exception propagate.
        val obj = JSONObject(body)
        val deepLinkJson = obj.optJSONObject("deepLink")
        val deepLink = deepLinkJson?.let { parseDeepLink(it) }
        val install = obj.optJSONObject("install")
        // Top-level id wins; otherwise fall back to the install object's id.
        val id = obj.optIntOrNull("id") ?: install?.optIntOrNull("id")
        // When the "attributed" key is absent, the flag follows whether a deepLink object was
        // parsed: {"deepLink":{}} yields true, and {} yields false.
        val attributed = obj.optBoolean("attributed", deepLink != null)
        return TelvaToAttribution(id = id, attributed = attributed, deepLink = deepLink)
    }

    /** Map an event ack body → [TelvaToEventResult]. */
    fun parseEventAck(body: String): TelvaToEventResult {
        val o = JSONObject(body)
        // Unlike parseAttribution, a missing "attributed" key always defaults to false here.
        return TelvaToEventResult(id = o.optIntOrNull("id"), attributed = o.optBoolean("attributed", false))
    }

    /** Serialize an attribution using the same keys that [parseAttribution] reads. */
    fun writeAttribution(a: TelvaToAttribution): String {
        val o = JSONObject()
        // Null fields are skipped rather than written as JSON null, and the reader's has/isNull
        // checks map them back to null either way.
        a.id?.let { o.put("id", it) }
        o.put("attributed", a.attributed)
        a.deepLink?.let { o.put("deepLink", writeDeepLink(it)) }
        return o.toString()
    }

    private fun writeDeepLink(d: TelvaToDeepLink): JSONObject {
        val o = JSONObject()
        d.slug?.let { o.put("slug", it) }
        d.url?.let { o.put("url", it) }
        d.deepLinkPath?.let { o.put("deepLinkPath", it) }
        d.iosUrl?.let { o.put("iosUrl", it) }
        d.androidUrl?.let { o.put("androidUrl", it) }
        d.fallbackUrl?.let { o.put("fallbackUrl", it) }
        d.campaign?.let { o.put("campaign", it) }
        d.channel?.let { o.put("channel", it) }
        // Maps become nested objects with string values, which stringMapOrNull reads back as the
        // same strings.
        d.utm?.let { o.put("utm", mapToJson(it)) }
        d.customData?.let { o.put("customData", mapToJson(it)) }
        return o
    }

    private fun mapToJson(map: Map<String, String>): JSONObject {
        val o = JSONObject()
        for ((k, v) in map) o.put(k, v)
        return o
    }

    /** Map a deepLink object → [TelvaToDeepLink]. */
    fun parseDeepLink(body: String) = parseDeepLink(JSONObject(body))

    /**
     * Each key that is missing or JSON null becomes a null field, so an empty object produces a
     * deep link with every field null.
     */
    fun parseDeepLink(obj: JSONObject): TelvaToDeepLink = TelvaToDeepLink(
        slug = obj.optStringOrNull("slug"),
        url = obj.optStringOrNull("url"),
        deepLinkPath = obj.optStringOrNull("deepLinkPath"),
        iosUrl = obj.optStringOrNull("iosUrl"),
        androidUrl = obj.optStringOrNull("androidUrl"),
        fallbackUrl = obj.optStringOrNull("fallbackUrl"),
        campaign = obj.optStringOrNull("campaign"),
        channel = obj.optStringOrNull("channel"),
        utm = obj.stringMapOrNull("utm"),
        customData = obj.stringMapOrNull("customData"),
    )

    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) getString(key) else null

    /**
     * Non-numeric values fall back to 0 instead of null, so {"id":"abc"} yields 0.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key) else null

    /** Read a nested object as a map, coercing its values to strings. */
    private fun JSONObject.stringMapOrNull(key: String): Map<String, String>? {
        if (!has(key) || isNull(key)) return null
        // A value that is present but is not an object, such as "utm":"x", also yields null.
        val nested = optJSONObject(key) ?: return null
        // LinkedHashMap keeps entries in the order that keys() returns them.
        val out = LinkedHashMap<String, String>()
        val it = nested.keys()
        while (it.hasNext()) {
            val k = it.next()
            val v = nested.get(k)
            out[k] = coerce(v)
        }
        return out
    }

    /** Coerce a JSON value to a String (null → "", `true` → "true"). */
    private fun coerce(value: Any?): String = when (value) {
        // A JSON null inside the map becomes an empty string, so {"a":null} reads as a → "".
        // Numbers use toString, so 5 becomes "5".
        null, JSONObject.NULL -> ""
        is Boolean -> value.toString()
        else -> value.toString()
    }
}
