/*
 * Exercises TelvaToApi against a scripted HttpClient. Each request is recorded in sent and
 * answered by the next script entry, which may return a response, return null or throw. Under
 * runTest, delays advance the virtual clock, so backoff can be measured as
 * testScheduler.currentTime without waiting.
 */
package io.telvato

import io.telvato.internal.Logger
import io.telvato.internal.net.EventRequest
import io.telvato.internal.net.HttpClient
import io.telvato.internal.net.HttpRequest
import io.telvato.internal.net.HttpResponse
import io.telvato.internal.net.InstallRequest
import io.telvato.internal.net.TelvaToApi
import io.telvato.model.TelvaToEventResult
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Retries, backoff and the mapping of answers to results and errors; delays run on virtual time. */
@RunWith(RobolectricTestRunner::class)
class TelvaToApiTest {
    private val sent = mutableListOf<HttpRequest>()

    private fun api(script: List<() -> HttpResponse?>, policy: TelvaToRetryPolicy = TelvaToRetryPolicy.DEFAULT): TelvaToApi {
        val next = script.iterator()
        return TelvaToApi("http://backend", HttpClient { sent += it; next.next()() }, Logger(false, TelvaToLogLevel.NONE), "pk", policy)
    }

    private fun answer(status: Int, body: String = "", headers: Map<String, String> = emptyMap()) =
        { HttpResponse(status, body.toByteArray(), headers) }

    private val event = EventRequest("app", "purchase", null, null, "Android", null, "d1")
    private val install = InstallRequest("app", "Android", null, "d1", true)

    @Test
    fun transportErrorsNoResponse429And5xxAreRetriedOther4xxAreNot() = runTest {
        // Each failure kind is followed by a 200, so a success after exactly two requests shows a
        // single retry.
        val failures = listOf(answer(429), answer(500), answer(503), { throw TelvaToError.Transport("refused") }, { null })
        for (failure in failures) {
            sent.clear()
            assertEquals(TelvaToEventResult(1, true), api(listOf(failure, answer(200, """{"id":1,"attributed":true}"""))).event(event, "k"))
            assertEquals(2, sent.size)
        }
        for (status in listOf(400, 404, 409)) {
            sent.clear()
            // A 4xx other than 401 fails on the first request as Server, keeping its status and
            // body.
            val error = runCatching { api(listOf(answer(status, "nope"))).event(event, "k") }.exceptionOrNull() as TelvaToError.Server
            assertEquals(status to "nope", error.statusCode to error.body)
            assertEquals(1, sent.size)
        }
    }

    @Test
    fun backoffDoublesUpToTheCapAndStopsAtMaxAttempts() = runTest {
        // Four attempts mean three waits: 100, then doubled to 200, then 400 capped to 250, for
        // 550 ms in all.
        val policy = TelvaToRetryPolicy(maxAttempts = 4, baseDelayMillis = 100, maxDelayMillis = 250)
        val error = runCatching { api(List(4) { answer(503) }, policy).install(install, "k") }.exceptionOrNull()
        assertEquals(503, (error as TelvaToError.Server).statusCode)
        assertEquals(4, sent.size)
        assertEquals(100L + 200 + 250, testScheduler.currentTime)
    }

    @Test
    fun retryAfterSecondsAreWaitedUpToTheCap() = runTest {
        // Retry-After 2 is waited as 2,000 ms. The 60 seconds asked next is cut to 8,000 ms under
        // the DEFAULT policy, for 10,000 in all.
        val script = listOf(answer(429, headers = mapOf("retry-after" to "2")), answer(503, headers = mapOf("retry-after" to "60")), answer(200, "{}"))
        api(script).install(install, "k")
        assertEquals(2_000L + 8_000, testScheduler.currentTime)
    }

    @Test
    fun status401IsInvalidApiKeyWithoutRetry() = runTest {
        // 401 maps to InvalidApiKey and is not retried.
        val error = runCatching { api(listOf(answer(401))).event(event, "k") }.exceptionOrNull()
        assertEquals(TelvaToError.InvalidApiKey, error)
        assertEquals(1, sent.size)
    }

    @Test
    fun emptyBodyIsAnAckForEventsOnlyAndBadJsonIsDecoding() = runTest {
        // An empty body acks an event with a null id and not attributed. The same empty body for
        // an install is EmptyResponse, and a non-JSON body is Decoding.
        assertEquals(TelvaToEventResult(null, false), api(listOf(answer(204))).event(event, "k"))
        assertEquals(TelvaToError.EmptyResponse, runCatching { api(listOf(answer(200))).install(install, "k") }.exceptionOrNull())
        val bad = runCatching { api(listOf(answer(200, "<html>"))).install(install, "k") }.exceptionOrNull()
        assertEquals(TelvaToError.Decoding::class.java, bad?.javaClass)
    }
}
