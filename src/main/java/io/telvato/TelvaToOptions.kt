package io.telvato

import io.telvato.internal.Backend

/** Configuration options for the TelvaTo SDK. */
data class TelvaToOptions(
    /** Master log switch. Off by default. */
    val logEnabled: Boolean = false,
    /** Minimum log level. */
    val logLevel: TelvaToLogLevel = TelvaToLogLevel.INFO,
    /** Per-request timeout in milliseconds. */
    val requestTimeoutMillis: Long = 15_000,
    /** Retry behaviour for failed requests. */
    val retryPolicy: TelvaToRetryPolicy = TelvaToRetryPolicy.DEFAULT,
    /** Custom TelvaTo tracking-link hosts. Empty by default. */
    val linkDomains: List<String> = emptyList(),
    /** Whether the SDK tracks the install automatically. Defaults `true`. */
    val autoTrackInstall: Boolean = true,
    /** Whether user consent is required. Defaults `true`. */
    val requireConsent: Boolean = true,
    /** The TelvaTo backend that every request goes to. */
    val baseUrl: String = Backend.BASE_URL,
)
