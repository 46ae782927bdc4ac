/*
 * Holds the status code, raw body bytes and headers. header finds a value only when the map stores
 * lowercase keys.
 */
package io.telvato.internal.net

/**
 * A minimal inbound HTTP response value.
 */
internal class HttpResponse(
    val statusCode: Int,
    val body: ByteArray,
    val headers: Map<String, String>,
) {
    /** Header lookup by the lowercased name. */
    fun header(name: String): String? = headers[name.lowercase()]

    fun bodyString(): String = String(body, Charsets.UTF_8)
}
