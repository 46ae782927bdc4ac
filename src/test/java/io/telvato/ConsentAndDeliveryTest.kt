package io.telvato

import io.telvato.Harness.CLICK
import io.telvato.Harness.CLICK_NO_ROUTE
import io.telvato.Harness.KEY
import io.telvato.Harness.app
import io.telvato.Harness.drive
import io.telvato.Harness.options
import io.telvato.Harness.waitFor
import io.telvato.model.TelvaToAttribution
import io.telvato.model.TelvaToLinkSource
import io.telvato.stubs.PlayStoreReferrerStandIn
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The consent gate and the rules that decide what is sent and delivered, and how often. */
@RunWith(RobolectricTestRunner::class)
class ConsentAndDeliveryTest {
    /**
     * JUnit makes a new instance for each test, so received holds only this test's requests.
     */
    private val backend = Harness.backend()

    @After
    fun stop() = backend.stop()

    private fun sent(path: String) = backend.received.filter { it.path == path }

    @Test
    fun denyingRoutesTheDeferredLinkOnceAndRecordsNothing() {
        PlayStoreReferrerStandIn.install(app, "lt_click=$CLICK")
        val telvato = TelvaTo.configure(app, KEY, options(backend, requireConsent = true))
        val routed = mutableListOf<TelvaToLinkSource>()
        telvato.onLink { _, source -> routed += source }

        telvato.setConsent(false)
        waitFor { routed.isNotEmpty() }
        assertFalse(sent("/v1/events/install").single().body!!.getBoolean("consent"))
        // The expected attribution has no id and is not attributed, yet it keeps the deep link
        // that the click resolved to.
        assertEquals(TelvaToAttribution(null, false, telvato.lastAttribution!!.deepLink), telvato.lastAttribution)
        assertEquals("/products/summer", telvato.lastAttribution!!.deepLink!!.path)

        drive { telvato.trackEventAsync("purchase") }
        drive { telvato.trackInstallAsync() }
        assertEquals(listOf(TelvaToLinkSource.DEFERRED), routed)
        assertEquals(1, backend.received.size)
    }

    @Test
    fun grantingFlushesTheQueueAndDenyingClearsItAndDropsEvents() {
        val telvato = TelvaTo.configure(app, KEY, options(backend, requireConsent = true).copy(autoTrackInstall = false))
        telvato.setConsent(true)
        val failed = { backend.stop(); runCatching { drive { telvato.trackEventAsync("offline") } }; backend.start() }
        failed()
        assertEquals(1, telvato.eventQueue.pendingCount())
        // Granting consent again, though it is already granted, flushes the queued event.
        telvato.setConsent(true)
        waitFor { telvato.eventQueue.pendingCount() == 0 }
        assertEquals(1, sent("/v1/events").size)

        failed()
        // Denying empties the queue at once. The event after it is not sent: its result is
        // unattributed and /v1/events still holds one request.
        telvato.setConsent(false)
        assertEquals(0, telvato.eventQueue.pendingCount())
        assertFalse(drive { telvato.trackEventAsync("purchase") }.attributed)
        assertEquals(1, sent("/v1/events").size)
    }

    @Test
    fun concurrentCallsShareOneInstallAndForceSendsAgainWithoutRedelivering() {
        val telvato = TelvaTo.configure(app, KEY, options(backend).copy(autoTrackInstall = false))
        val delivered = mutableListOf<TelvaToAttribution>()
        telvato.onAttribution { delivered += it }
        val (first, second) = drive { coroutineScope { listOf(async { telvato.trackInstallAsync() }, async { telvato.trackInstallAsync() }).map { it.await() } } }
        assertEquals(first, second)
        assertEquals(1, sent("/v1/events/install").size)

        // A plain repeat returns the stored result without sending. force = true sends again, but
        // onAttribution still fired only once, with the first result.
        drive { telvato.trackInstallAsync() }
        assertEquals(1, sent("/v1/events/install").size)
        drive { telvato.trackInstallAsync(force = true) }
        assertEquals(2, sent("/v1/events/install").size)
        assertEquals(listOf(first), delivered)
    }

    @Test
    fun aDeferredLinkWithoutARouteIsNotRouted() {
        // In the sample data this click maps to a link with no deepLinkPath. The install is
        // attributed, but onLink is never called.
        PlayStoreReferrerStandIn.install(app, "lt_click=$CLICK_NO_ROUTE")
        val telvato = TelvaTo.configure(app, KEY, options(backend).copy(autoTrackInstall = false))
        val routed = mutableListOf<TelvaToLinkSource>()
        telvato.onLink { _, source -> routed += source }
        val attribution = drive { telvato.trackInstallAsync() }
        assertTrue(attribution.attributed)
        assertNull(attribution.deepLink!!.deepLinkPath)
        assertEquals(emptyList<TelvaToLinkSource>(), routed)
    }
}
