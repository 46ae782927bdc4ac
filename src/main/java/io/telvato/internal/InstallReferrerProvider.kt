/*
 * Obtains an install-time click token by connecting to the Play install referrer service, waiting
 * up to three seconds for the raw referrer string, and extracting an lt_click value from it.
 * fetchClickId drives the flow and logs each outcome. fetchReferrer turns the callback-based
 * client into a suspending call, so that every outcome ends as a string or null: success, an error
 * code, a disconnect, a connect exception or a timeout.
 */
package io.telvato.internal

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Reads the Play install referrer via `InstallReferrerClient`.
 */
internal class InstallReferrerProvider(
    private val context: Context,
    private val logger: Logger,
) : ClickIdProvider {

    override suspend fun fetchClickId(): String? {
        // withTimeoutOrNull returns null both when the lookup exceeds TIMEOUT_MS and when the
        // referrer itself is null, so both cases take the same early return.
        val referrer = withTimeoutOrNull(TIMEOUT_MS) { fetchReferrer() }
        if (referrer == null) {
            logger.info { "Play install referrer unavailable — not a Play install, or lookup timed out" }
            return null
        }
        logger.info { "Play install referrer: \"$referrer\"" }

        val token = extractLtClickToken(referrer)
        if (token == null) {
            logger.info { "No lt_click token in referrer — organic install, no deterministic match" }
        } else {
            logger.debug { "Install referrer lt_click token: $token" }
        }
        return token
    }

    private suspend fun fetchReferrer(): String? =
        suspendCancellableCoroutine { cont ->
            val client = InstallReferrerClient.newBuilder(context).build()
            // Prevents a second resume, since the setup callback, a later disconnect and the catch
            // block can each call finish.
            val done = AtomicBoolean(false)

            // Resumes at most once, closing the connection first.
            fun finish(value: String?) {
                if (done.compareAndSet(false, true)) {
                    runCatching { client.endConnection() }
                    if (cont.isActive) cont.resume(value)
                }
            }

            // A timeout cancellation only closes the connection. A callback arriving afterwards
            // still passes through finish but no longer resumes, because cont is inactive.
            cont.invokeOnCancellation { runCatching { client.endConnection() } }

            try {
                client.startConnection(object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            // A failing referrer read becomes null instead of throwing out of the
                            // callback.
                            val referrer = runCatching {
                                client.installReferrer.installReferrer
                            }.getOrNull()
                            finish(referrer)
                        } else {
                            // Any other response code — no referrer
                            finish(null)
                        }
                    }

                    override fun onInstallReferrerServiceDisconnected() {
                        finish(null)
                    }
                })
            } catch (e: Exception) {
                logger.debug { "Install referrer failed to connect: ${e.message}" }
                finish(null)
            }
        }

    private companion object {
        const val TIMEOUT_MS = 3_000L
    }
}

private val LT_CLICK_TOKEN = Regex("lt_click=([a-f0-9]{32})")

/**
 * Extract a TelvaTo `lt_click` token from a raw install referrer string.
 *
 * Returns the 32 lowercase hex characters after the first lt_click=, or null for null input or no
 * match.
 */
internal fun extractLtClickToken(referrer: String?): String? =
    referrer?.let { LT_CLICK_TOKEN.find(it)?.groupValues?.get(1) }
