/*
 * Immutable retry settings: an attempt count validated at construction plus base and cap delays,
 * with shared DEFAULT and single-attempt DISABLED presets.
 */
package io.telvato

/**
 * Retry policy for failed requests.
 *
 * [DISABLED] makes a single attempt.
 */
data class TelvaToRetryPolicy(
    val maxAttempts: Int = 3,
    val baseDelayMillis: Long = 500,
    val maxDelayMillis: Long = 8_000,
) {
    init {
        // Zero or negative counts throw IllegalArgumentException, including through copy().
        require(maxAttempts >= 1) { "maxAttempts must be >= 1" }
    }

    companion object {
        val DEFAULT = TelvaToRetryPolicy()

        /** A single attempt, no retry. */
        val DISABLED = TelvaToRetryPolicy(maxAttempts = 1, baseDelayMillis = 0)
    }
}
