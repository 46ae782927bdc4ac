/*
 * Drives three internals directly, without configure. DeviceIdentity.resolve prefers an id already
 * in its store and falls back to a random UUID when the App Set provider yields nothing.
 * extractLtClickToken takes the lt_click value out of a referrer query. Logger writes only lines
 * at or above its level, and nothing when disabled or at NONE.
 */
package io.telvato

import android.content.ContextWrapper
import android.util.Log
import io.telvato.Harness.app
import io.telvato.internal.AppSetIdProvider
import io.telvato.internal.DeviceIdentity
import io.telvato.internal.Logger
import io.telvato.internal.SharedPrefsStore
import io.telvato.internal.extractLtClickToken
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Device identity's fallbacks, the referrer's click token and the log filter. */
@RunWith(RobolectricTestRunner::class)
class DeviceAndReferrerTest {
    private val store = SharedPrefsStore(app, "identity-test")
    private val logger = Logger(false, TelvaToLogLevel.NONE)

    @Test
    fun thePersistedIdComesFirstAndARandomUuidWhenAppSetGivesNothing() {
        // A ContextWrapper over a null base is used so that this provider yields no App Set id.
        val noAppSet = AppSetIdProvider(ContextWrapper(null), logger)
        val identity = DeviceIdentity(store, storeKey = "device", appSetIdProvider = noAppSet)
        val generated = Harness.drive { identity.resolve() }
        // Round-tripping through UUID.fromString checks the fallback is a canonical UUID string.
        // The second resolve returning the same value shows it is kept.
        assertEquals(generated, UUID.fromString(generated).toString())
        assertEquals(generated, Harness.drive { identity.resolve() })

        // Writing the store key directly changes what resolve returns, so the stored value is read
        // before any fallback.
        store.putString("device", "persisted-id")
        assertEquals("persisted-id", Harness.drive { identity.resolve() })
    }

    @Test
    fun theClickTokenIsTakenFromTheReferrer() {
        val token = "0123456789abcdef0123456789abcdef"
        assertEquals(token, extractLtClickToken("utm_source=mail&lt_click=$token&utm_medium=email"))
        assertNull(extractLtClickToken("utm_source=mail"))
        // A short value after lt_click gives null, as do a referrer without the parameter and a
        // null one.
        assertNull(extractLtClickToken("lt_click=0123"))
        assertNull(extractLtClickToken(null))
    }

    @Test
    fun onlyLinesAtOrAboveTheLevelAreLoggedAndNoneLogsNothing() {
        Logger(true, TelvaToLogLevel.WARNING).apply { info { "i" }; warning { "w" }; error { "e" } }
        Logger(true, TelvaToLogLevel.NONE).error { "none" }
        Logger(false, TelvaToLogLevel.DEBUG).error { "disabled" }
        val logged = ShadowLog.getLogsForTag("TelvaTo").map { it.type to it.msg }
        // Only the WARNING logger's warning and error lines reach logcat, prefixed "[TelvaTo]" at
        // WARN and ERROR priority. The NONE and disabled loggers add nothing.
        assertEquals(listOf(Log.WARN to "[TelvaTo] w", Log.ERROR to "[TelvaTo] e"), logged)
    }
}
