package io.telvato

/** Errors TelvaTo can produce. */
sealed class TelvaToError(message: String) : Exception(message) {
    /** The provided URL is invalid. */
    class InvalidUrl(val url: String) : TelvaToError("Invalid URL: $url")

    /** A network error. */
    class Transport(val detail: String) : TelvaToError("Network error: $detail")

    /** The server returned an error status, optionally with a body. */
    class Server(val statusCode: Int, val body: String?) : TelvaToError(
        "Server returned status $statusCode" + (body?.let { ": $it" } ?: ""),
    )

    /** The response could not be decoded. */
    class Decoding(val detail: String) : TelvaToError("Failed to decode response: $detail")

    /** The response was empty where a body was expected. */
    object EmptyResponse : TelvaToError("The server returned an empty response.")

    /** The URL is not a TelvaTo tracking link. */
    object NotATelvaToUrl : TelvaToError(
        "The provided URL is not a TelvaTo tracking link.",
    )

    /** The API key is empty. */
    object MissingApiKey : TelvaToError(
        "TelvaTo.configure requires a non-empty API key (lt_live_…). Pass your workspace SDK key.",
    )

    /** The server rejected the API key. */
    object InvalidApiKey : TelvaToError(
        "The API key was rejected by the server (invalid, revoked, or not authorized for this app).",
    )
}
