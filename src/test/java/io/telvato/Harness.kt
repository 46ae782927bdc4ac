package io.telvato

import io.telvato.stubs.BackendStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Plays the app's part under Robolectric: work runs off the main thread while the main looper is idled. */
object Harness {
    const val KEY = "pk_test_example"
    /** The sample data's click on the summer-sale link, which has a route. */
    const val CLICK = "0f1e2d3c4b5a69788796a5b4c3d2e1f0"
    /** The sample data's click on the home link, which has none. */
    const val CLICK_NO_ROUTE = "aaaaaaaabbbbbbbbccccccccdddddddd"

    val app get() = RuntimeEnvironment.getApplication()

    fun backend() = BackendStandIn(File("stubs/sample-backend.json")).start()

    fun options(backend: BackendStandIn, requireConsent: Boolean = false) = TelvaToOptions(
        baseUrl = backend.baseUrl,
        requireConsent = requireConsent,
        retryPolicy = TelvaToRetryPolicy.DISABLED,
    )

    /** Runs [block] off the main thread, idling the main looper until it ends and its callbacks ran. */
    fun <T> drive(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) idle()
        idle()
        return runBlocking { job.await() }
    }

    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            idle()
        }
        idle()
    }

    private fun idle() {
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
}
