/*
 * The example: plays an app's part under Robolectric, this library's host here. It starts the
 * backend and Play Store stand-ins, configures the SDK, grants consent, receives the attributed
 * install and its deferred link, opens a tracking link and tracks a purchase, printing each result
 * or error. Input, as -D options: example.key (the app's API key), example.data (the backend's data
 * file), example.referrer (the Play install referrer), example.link (the tracking link opened) and
 * example.currency. See README.md.
 */
package io.telvato.example

import android.net.Uri
import io.telvato.TelvaTo
import io.telvato.TelvaToError
import io.telvato.TelvaToOptions
import io.telvato.stubs.BackendStandIn
import io.telvato.stubs.PlayStoreReferrerStandIn
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TelvaToExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        PlayStoreReferrerStandIn.install(app, input("referrer", "utm_source=newsletter&lt_click=0f1e2d3c4b5a69788796a5b4c3d2e1f0"))
        val backend = BackendStandIn(File(input("data", "stubs/sample-backend.json"))).start()

        val telvato = TelvaTo.configure(app, input("key", "pk_test_example"), TelvaToOptions(baseUrl = backend.baseUrl))
        val seen = mutableListOf<String>()
        telvato.onAttribution { seen += "attribution"; println("Attribution: $it") }
        telvato.onLink { link, source -> seen += "$source"; println("Link ($source): path ${link.path}, campaign ${link.campaign}") }
        telvato.onError { seen += "error"; println("Error: ${it.message}") }
        telvato.setConsent(true)
        // Callbacks run on the main thread: idle its looper while the SDK works.
        idleUntil { "attribution" in seen || "error" in seen }

        val link = input("link", "https://go.shop.test/back-in-stock")
        if (telvato.handleDeepLink(Uri.parse(link))) idleUntil { "REENGAGEMENT" in seen }
        else println("Link $link: ${TelvaToError.NotATelvaToUrl.message}")

        val purchase = CoroutineScope(Dispatchers.IO).async { runCatching { telvato.trackEventAsync("purchase", 24.90, input("currency", "eur")) } }
        idleUntil { purchase.isCompleted }
        println(runBlocking { purchase.await() }.fold({ "Purchase: $it" }, { "Purchase failed: ${it.message}" }))
        backend.stop()
    }

    private fun input(name: String, default: String) = System.getProperty("example.$name", default)

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        check(done()) { "timed out" }
        ShadowLooper.idleMainLooper()
    }
}
