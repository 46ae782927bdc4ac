package io.telvato.internal

/** Result of parsing a deep-link/universal-link URL. */
internal data class ParsedLink(
    val host: String?,
    val slug: String,
    val queryParams: Map<String, String>,
)
