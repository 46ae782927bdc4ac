package io.telvato

import android.net.Uri
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import io.telvato.Harness.CLICK
import io.telvato.Harness.KEY
import io.telvato.Harness.app
import io.telvato.Harness.drive
import io.telvato.Harness.options
import io.telvato.Harness.waitFor
import io.telvato.model.TelvaToAttribution
import io.telvato.model.TelvaToDeepLink
import io.telvato.model.TelvaToLinkSource
import io.telvato.stubs.PlayStoreReferrerStandIn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** One test a job of JOBS.md, through TelvaTo.configure against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val backend = Harness.backend()

    @After
    fun stop() = backend.stop()

    private fun installs() = backend.received.filter { it.path == "/v1/events/install" }

    @Test
    fun configure() {
        // An empty or whitespace-only key throws MissingApiKey.
        for (blank in listOf("", "   ")) {
            assertThrows(TelvaToError.MissingApiKey::class.java) { TelvaTo.configure(app, blank, options(backend)) }
        }
        val first = TelvaTo.configure(app, "\t $KEY\n", options(backend))
        assertSame(first, TelvaTo.shared)
        waitFor { installs().isNotEmpty() }
        assertEquals(KEY, installs().single().apiKey)

        // A second configure becomes the shared instance. Work asked of the replaced one is
        // cancelled, so drive rethrows CancellationException.
        val second = TelvaTo.configure(app, KEY, options(backend))
        assertSame(second, TelvaTo.shared)
        assertNotSame(first, second)
        assertThrows(CancellationException::class.java) { drive { first.trackInstallAsync(force = true) } }
    }

    @Test
    fun installIsTrackedOnceAndItsAttributionKept() {
        // The referrer carries a UTM pair before lt_click; only the click token reaches the
        // install body, as clickId.
        PlayStoreReferrerStandIn.install(app, "utm_source=newsletter&lt_click=$CLICK")
        val delivered = mutableListOf<TelvaToAttribution>()
        val telvato = TelvaTo.configure(app, KEY, options(backend))
        telvato.onAttribution { delivered += it }
        waitFor { delivered.isNotEmpty() }

        val sent = installs().single().body!!
        assertEquals(CLICK, sent.getString("clickId"))
        assertTrue(sent.getBoolean("consent"))
        assertTrue(sent.getString("deviceId").isNotEmpty())
        val attribution = delivered.single()
        assertTrue(attribution.attributed)
        assertEquals("summer-2026", attribution.deepLink?.campaign)
        assertEquals(attribution, telvato.lastAttribution)

        // The next launch sends no second install: trackInstallAsync returns the attribution the
        // first instance got, and lastAttribution already holds it.
        val nextLaunch = TelvaTo.configure(app, KEY, options(backend))
        assertEquals(attribution, drive { nextLaunch.trackInstallAsync() })
        assertEquals(attribution, nextLaunch.lastAttribution)
        assertEquals(1, installs().size)
    }

    @Test
    fun deferredLinkIsRoutedOnceAndBufferedUntilOnLink() {
        PlayStoreReferrerStandIn.install(app, "lt_click=$CLICK")
        val telvato = TelvaTo.configure(app, KEY, options(backend))
        var attribution: TelvaToAttribution? = null
        telvato.onAttribution { attribution = it }
        waitFor { attribution != null }

        val routed = mutableListOf<Pair<TelvaToDeepLink, TelvaToLinkSource>>()
        // The listener receives the deferred link buffered since attribution arrived. Registering
        // again and forcing another install add nothing, so routed holds one DEFERRED pair.
        telvato.onLink { link, source -> routed += link to source }
        waitFor { routed.isNotEmpty() }
        telvato.onLink { link, source -> routed += link to source }
        drive { telvato.trackInstallAsync(force = true) }
        assertEquals(listOf(attribution!!.deepLink!! to TelvaToLinkSource.DEFERRED), routed)
        assertEquals("/products/summer", routed.single().first.path)
    }

    @Test
    fun consentGateHoldsEverythingUntilGranted() {
        PlayStoreReferrerStandIn.install(app, "lt_click=$CLICK")
        val telvato = TelvaTo.configure(app, KEY, options(backend, requireConsent = true))
        assertFalse(drive { telvato.trackInstallAsync() }.attributed)
        assertFalse(drive { telvato.trackEventAsync("purchase", 5.0, "usd") }.attributed)
        assertTrue(backend.received.isEmpty())

        // Granting sends the held install with consent true, and its attribution arrives.
        telvato.setConsent(true)
        waitFor { telvato.lastAttribution != null }
        assertTrue(installs().single().body!!.getBoolean("consent"))
        assertTrue(telvato.lastAttribution!!.attributed)
    }

    @Test
    fun reengagementLinkIsRecordedAndRouted() {
        val telvato = TelvaTo.configure(app, KEY, options(backend).copy(linkDomains = listOf("go.shop.test")))
        val routed = mutableListOf<Pair<TelvaToDeepLink, TelvaToLinkSource>>()
        telvato.onLink { link, source -> routed += link to source }

        // elsewhere.test is not in linkDomains, so handleDeepLink returns false at once.
        assertFalse(telvato.handleDeepLink(Uri.parse("https://elsewhere.test/back-in-stock")))
        assertTrue(telvato.handleDeepLink(Uri.parse("https://go.shop.test/back-in-stock")))
        waitFor { routed.isNotEmpty() }
        val (link, source) = routed.single()
        assertEquals(TelvaToLinkSource.REENGAGEMENT, source)
        assertEquals("/products/restocked", link.path)
        assertEquals(link, telvato.lastDeepLink)
        assertEquals("back-in-stock", backend.received.single { it.path == "/v1/events/open" }.body!!.getString("slug"))
    }

    @Test
    fun conversionEventIsAcknowledged() {
        val telvato = TelvaTo.configure(app, KEY, options(backend))
        val ack = drive { telvato.trackEventAsync("purchase", 19.99, "eur") }
        val sent = backend.received.single { it.path == "/v1/events" }.body!!
        // The lowercase "eur" passed in is sent as EUR.
        assertEquals("EUR", sent.getString("currency"))
        assertEquals(19.99, sent.getDouble("value"), 0.0)
        assertEquals("purchase", sent.getString("name"))
        assertTrue(ack.id != null)
        assertFalse(ack.attributed)
    }

    @Test
    fun failedEventIsQueuedAndReplayedWithItsKeyOnNextConfigure() {
        val telvato = TelvaTo.configure(app, KEY, options(backend).copy(autoTrackInstall = false))
        backend.stop()
        assertThrows(TelvaToError.Transport::class.java) { drive { telvato.trackEventAsync("purchase") } }
        val queued = JSONArray(app.getSharedPreferences("io.telvato", 0).getString("event_queue", null)).getJSONObject(0)

        backend.start()
        val nextLaunch = TelvaTo.configure(app, KEY, options(backend).copy(autoTrackInstall = false))
        waitFor { nextLaunch.eventQueue.pendingCount() == 0 }
        assertEquals(queued.getString("id"), backend.received.single { it.path == "/v1/events" }.idempotencyKey)
    }

    @Test
    fun rejectedKeyThrowsFromAsyncAndReachesOnError() {
        val telvato = TelvaTo.configure(app, "pk_revoked", options(backend).copy(autoTrackInstall = false))
        val errors = mutableListOf<Throwable>()
        telvato.onError { errors += it }
        assertThrows(TelvaToError.InvalidApiKey::class.java) { drive { telvato.trackEventAsync("signup") } }
        telvato.trackEvent("signup")
        waitFor { errors.size == 2 }
        assertTrue(errors.all { it === TelvaToError.InvalidApiKey })
    }

    @Test
    fun deviceIdIsTheAppSetIdAndPersisted() {
        // Fetches the App Set id the SDK should use: the client is called on the main thread, and
        // its Task is awaited on IO, since Tasks.await may not block the main thread.
        val appSetId = drive { withContext(Dispatchers.Main) { AppSet.getClient(app).appSetIdInfo }.let { Tasks.await(it).id } }
        TelvaTo.configure(app, KEY, options(backend))
        waitFor { installs().isNotEmpty() }
        assertEquals(appSetId, installs().single().body!!.getString("deviceId"))
        assertEquals(appSetId, app.getSharedPreferences("io.telvato", 0).getString("device_id", null))
    }

    @Test
    fun logLinesAtOrAboveTheLevelGoToLogcat() {
        val telvato = TelvaTo.configure(app, KEY, options(backend).copy(logEnabled = true, autoTrackInstall = false))
        drive { telvato.trackEventAsync("purchase") }
        val lines = ShadowLog.getLogsForTag("TelvaTo").map { it.msg }
        assertTrue(lines.contains("[TelvaTo] Configured — base URL: ${backend.baseUrl}"))
        // With logging on, the Configured line reaches logcat but the request line does not, at
        // the level these options leave in place.
        assertFalse(lines.contains("[TelvaTo] POST /v1/events"))
    }

    @Test
    fun resetMakesTheNextConfigureAFirstInstall() {
        val first = TelvaTo.configure(app, KEY, options(backend))
        drive { first.trackInstallAsync() }
        // resetForTesting clears what was kept, so the next configure has no lastAttribution and
        // sends a second install.
        TelvaTo.resetForTesting(app)
        val telvato = TelvaTo.configure(app, KEY, options(backend))
        assertEquals(null, telvato.lastAttribution)
        waitFor { installs().size == 2 }
    }
}
