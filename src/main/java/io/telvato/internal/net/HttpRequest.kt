package io.telvato.internal.net

/**
 * A minimal outbound HTTP request value.
 */
internal data class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
)
