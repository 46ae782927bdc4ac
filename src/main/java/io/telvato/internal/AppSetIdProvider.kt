/*
 * Wraps the callback-based App Set client in one suspending call that yields the ID string or
 * null. The success listener, the failure listener and the catch block each resume only while the
 * continuation is still active. A result that arrives after the timeout has cancelled the wait is
 * therefore dropped instead of resuming twice.
 */
package io.telvato.internal

import android.content.Context
import com.google.android.gms.appset.AppSet
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

// Fetches the App Set ID; yields null on failure or after TIMEOUT_MS.
internal class AppSetIdProvider(private val context: Context, private val logger: Logger) {

    suspend fun fetchAppSetId(): String? =
        withTimeoutOrNull(TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                try {
                    // If the client lookup throws synchronously, the catch below turns that into a
                    // null result instead of letting it propagate.
                    AppSet.getClient(context).appSetIdInfo
                        .addOnSuccessListener { info ->
                            if (cont.isActive) cont.resume(info.id)
                        }
                        .addOnFailureListener { e ->
                            logger.debug { "App Set ID unavailable: ${e.message}" }
                            if (cont.isActive) cont.resume(null)
                        }
                } catch (t: Throwable) {
                    logger.debug { "App Set ID error: ${t.message}" }
                    if (cont.isActive) cont.resume(null)
                }
            }
        }

    private companion object {
        /**
         * After two seconds withTimeoutOrNull cancels the wait, and fetchAppSetId returns null.
         */
        const val TIMEOUT_MS = 2_000L
    }
}
