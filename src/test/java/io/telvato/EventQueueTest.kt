/*
 * Drives EventQueue directly over a SharedPrefsStore and a TelvaToApi whose HttpClient is a lambda
 * with retries disabled. The lambda records each request's Idempotency-Key in sentKeys and answers
 * 500 for keys in failing, 200 otherwise. With the queue capped at two items, the tests show the
 * oldest event dropping, a failed event staying, and an unparsable stored queue being discarded.
 */
package io.telvato

import io.telvato.Harness.app
import io.telvato.internal.EventQueue
import io.telvato.internal.Logger
import io.telvato.internal.SharedPrefsStore
import io.telvato.internal.net.EventRequest
import io.telvato.internal.net.HttpClient
import io.telvato.internal.net.HttpResponse
import io.telvato.internal.net.TelvaToApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The offline queue's cap, replay keys and what a flush leaves behind. */
@RunWith(RobolectricTestRunner::class)
class EventQueueTest {
    private val store = SharedPrefsStore(app, "queue-test")
    private val logger = Logger(false, TelvaToLogLevel.NONE)
    /**
     * maxItems = 2 makes the third enqueue push out the first.
     */
    private val queue = EventQueue(store, "queue", logger, maxItems = 2)
    private val sentKeys = mutableListOf<String?>()
    private var failing = setOf<String>()
    private val api = TelvaToApi("http://backend", HttpClient { request ->
        val key = request.headers["Idempotency-Key"]
        sentKeys += key
        HttpResponse(if (key in failing) 500 else 200, "{}".toByteArray(), emptyMap())
    }, logger, "pk", TelvaToRetryPolicy.DISABLED)

    private fun event(name: String) = EventRequest("app", name, null, null, "Android", null, "d1")

    @Test
    fun oldestIsDroppedPastTheCapAndTheRestReplayInOrderWithTheirKeys() = runBlocking {
        // k1 is dropped when k3 arrives, so one flush sends k2 then k3 in enqueue order, each with
        // the key it was enqueued under.
        for (key in listOf("k1", "k2", "k3")) queue.enqueue(event(key), key)
        queue.flush(api)
        assertEquals(listOf("k2", "k3"), sentKeys)
        assertEquals(0, queue.pendingCount())
    }

    @Test
    fun anEventThatStillFailsStaysQueued() = runBlocking {
        queue.enqueue(event("a"), "k1")
        queue.enqueue(event("b"), "k2")
        // The first flush sends k1 (500, kept) and k2 (200, removed), and the second resends only
        // k1, giving k1, k2, k1.
        failing = setOf("k1")
        queue.flush(api)
        assertEquals(1, queue.pendingCount())
        failing = emptySet()
        queue.flush(api)
        assertEquals(listOf("k1", "k2", "k1"), sentKeys)
        assertEquals(0, queue.pendingCount())
    }

    @Test
    fun aStoredQueueThatDoesNotParseIsDropped() = runBlocking {
        // A truncated JSON array under the queue's key: flushing it sends nothing and leaves
        // nothing pending.
        store.putString("queue", "[{\"id\":\"k1\"}")
        queue.flush(api)
        assertEquals(0, queue.pendingCount())
        assertEquals(emptyList<String>(), sentKeys)
    }
}
