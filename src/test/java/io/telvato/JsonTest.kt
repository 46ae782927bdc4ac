/*
 * Checks Json's attribution reader and writer. A full and an empty attribution survive a write and
 * a read unchanged, and the reader accepts the shapes the backend answers with.
 */
package io.telvato

import io.telvato.internal.json.Json
import io.telvato.model.TelvaToAttribution
import io.telvato.model.TelvaToDeepLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonTest {
    @Test
    fun aWrittenAttributionReadsBackEqual() {
        val link = TelvaToDeepLink(
            slug = "s", url = "u", deepLinkPath = "/p", iosUrl = "i", androidUrl = "a", fallbackUrl = "f",
            campaign = "c", channel = "ch", utm = mapOf("source" to "mail"), customData = mapOf("k" to "v"),
        )
        for (attribution in listOf(TelvaToAttribution(3, true, link), TelvaToAttribution(null, false, null))) {
            assertEquals(attribution, Json.parseAttribution(Json.writeAttribution(attribution)))
        }
    }

    @Test
    fun theBackendsShapesAreRead() {
        val result = Json.parseAttribution("""{"install":{"id":7},"deepLink":{"utm":{"n":5,"b":true,"z":null}}}""")
        // The id is taken from install.id when there is no top-level id, and a deepLink makes the
        // attribution attributed. utm values become strings, and null becomes an empty string.
        assertEquals(TelvaToAttribution(7, true, TelvaToDeepLink(utm = mapOf("n" to "5", "b" to "true", "z" to ""))), result)
        // A top-level id wins over install.id: 9, not 7.
        assertEquals(9, Json.parseAttribution("""{"id":9,"install":{"id":7}}""").id)
        assertFalse(Json.parseAttribution("{}").attributed)
        // An explicit attributed false wins even when a deepLink is present; an empty object is
        // also not attributed.
        assertFalse(Json.parseAttribution("""{"attributed":false,"deepLink":{}}""").attributed)
    }
}
