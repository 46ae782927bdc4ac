package io.telvato

import android.net.Uri
import io.telvato.Harness.KEY
import io.telvato.Harness.app
import io.telvato.Harness.drive
import io.telvato.Harness.options
import io.telvato.Harness.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which links are taken, how they resolve without consent, and what a failed resolution gives. */
@RunWith(RobolectricTestRunner::class)
class LinkRulesTest {
    private val backend = Harness.backend()

    @After
    fun stop() = backend.stop()

    private fun telvato(requireConsent: Boolean = false) =
        TelvaTo.configure(app, KEY, options(backend, requireConsent).copy(autoTrackInstall = false, linkDomains = listOf("shop.test")))

    @Test
    fun hostsMatchOnWholeLabelsAndTheSlugMustBeOneSafeSegment() {
        val telvato = telvato()
        // The domain itself and its subdomains match, in any letter case, and the empty segment of
        // a double slash is skipped before the slug.
        for (accepted in listOf("https://shop.test/home", "https://go.SHOP.test/home", "https://go.shop.test//home/more")) {
            assertTrue(accepted, telvato.handleDeepLink(Uri.parse(accepted)))
        }
        // Rejected: hosts that only share a prefix or suffix with the domain, a custom scheme, an
        // empty path, a dot segment, and an encoded slash or backslash in the slug.
        val rejected = listOf(
            "https://evilshop.test/home", "https://shop.test.evil/home", "myapp:///home", "https://go.shop.test/",
            "https://go.shop.test/../home", "https://go.shop.test/a%2Fb", "https://go.shop.test/a%5Cb",
        )
        for (url in rejected) assertFalse(url, telvato.handleDeepLink(Uri.parse(url)))
        // Where the sync form returns false, the async form throws NotATelvaToUrl.
        assertEquals(TelvaToError.NotATelvaToUrl, runCatching { drive { telvato.handleDeepLinkAsync(Uri.parse(rejected[0])) } }.exceptionOrNull())
    }

    @Test
    fun withoutConsentTheLinkIsOnlyResolved() {
        val link = drive { telvato(requireConsent = true).handleDeepLinkAsync(Uri.parse("https://go.shop.test/back-in-stock")) }
        assertEquals("/products/restocked", link.path)
        // Only the resolve GET is sent; no open event is recorded while consent is missing.
        assertEquals(listOf("/v1/links/resolve"), backend.received.map { it.path })
    }

    @Test
    fun aFailedResolutionStillGivesAUrlOnlyLinkAndReportsTheError() {
        val telvato = telvato()
        val errors = mutableListOf<Throwable>()
        telvato.onError { errors += it }
        val url = "https://go.shop.test/retired?path=%2Fsale"
        val link = drive { telvato.handleDeepLinkAsync(Uri.parse(url)) }
        // The link still takes its slug from the path, keeps the full URL, and takes its path from
        // the decoded path query parameter.
        assertEquals(Triple("retired", url, "/sale"), Triple(link.slug, link.url, link.path))
        assertEquals(link, telvato.lastDeepLink)
        waitFor { errors.isNotEmpty() }
        assertEquals(404, (errors.single() as TelvaToError.Server).statusCode)
    }
}
