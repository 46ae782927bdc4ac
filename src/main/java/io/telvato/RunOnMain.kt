/*
 * Suspends the caller while the block runs on Dispatchers.Main, then resumes it.
 */
package io.telvato

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run [block] on the main thread. */
internal suspend fun runOnMain(block: () -> Unit) {
    withContext(Dispatchers.Main) {
        block()
    }
}
