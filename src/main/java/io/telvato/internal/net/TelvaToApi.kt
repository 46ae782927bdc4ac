/*
 * Wraps the TelvaTo HTTP endpoints as suspend calls that build a request, send it through one
 * shared retry loop and parse the JSON reply into model objects. Each public method creates an
 * HttpRequest (through post, or a GET URL for resolve), hands it to perform, which returns the
 * body text or throws a TelvaToError, and then parses inside decode. All retry timing lives in
 * perform, retryDelay and backoff, which read the shared retryPolicy.
 */
package io.telvato.internal.net

import io.telvato.TelvaToError
import io.telvato.TelvaToLogLevel
import io.telvato.TelvaToRetryPolicy
import io.telvato.internal.Logger
import io.telvato.internal.json.Json
import io.telvato.model.TelvaToAttribution
import io.telvato.model.TelvaToDeepLink
import io.telvato.model.TelvaToEventResult
import java.net.URLEncoder
import kotlin.math.pow
import kotlinx.coroutines.delay
import org.json.JSONException

/**
 * TelvaTo API client (suspend variant).
 */
internal class TelvaToApi(
    private val baseUrl: String,
    private val http: HttpClient,
    private val logger: Logger,
    private val apiKey: String?,
    private val retryPolicy: TelvaToRetryPolicy,
) {

    suspend fun install(body: InstallRequest, idempotencyKey: String): TelvaToAttribution {
        logger.debug { "POST /v1/events/install" }
        val request = post("/v1/events/install", body.toJsonBytes(), idempotencyKey)
        val response = perform(request)
        return decode { Json.parseAttribution(response) }
    }

    suspend fun open(body: OpenRequest, idempotencyKey: String): TelvaToAttribution {
        logger.debug { "POST /v1/events/open" }
        val request = post("/v1/events/open", body.toJsonBytes(), idempotencyKey)
        val response = perform(request)
        return decode { Json.parseAttribution(response) }
    }

    suspend fun event(body: EventRequest, idempotencyKey: String): TelvaToEventResult {
        logger.debug { "POST /v1/events" }
        // An empty 2xx body counts as an acknowledgement with no payload, so event returns a
        // result of null and false instead of throwing EmptyResponse.
        return try {
            val request = post("/v1/events", body.toJsonBytes(), idempotencyKey)
            val response = perform(request)
            decode { Json.parseEventAck(response) }
        } catch (e: TelvaToError.EmptyResponse) {
            TelvaToEventResult(null, false)
        }
    }

    suspend fun resolve(url: String? = null, host: String? = null, slug: String? = null): TelvaToDeepLink {
        logger.debug { "GET /v1/links/resolve" }
        // Absent parameters are dropped, so with only slug "a b" the query is "slug=a+b"; with
        // none, no "?" is appended.
        val query = listOfNotNull(
            url?.let { "url=${enc(it)}" },
            host?.let { "host=${enc(it)}" },
            slug?.let { "slug=${enc(it)}" },
        ).joinToString("&")
        val full = baseUrl + "/v1/links/resolve" + if (query.isNotEmpty()) "?$query" else ""
        val request = HttpRequest("GET", full)
        val response = perform(request)
        return decode { Json.parseDeepLink(response) }
    }

    private fun post(path: String, body: ByteArray, idempotencyKey: String?): HttpRequest {
        val headers = mutableMapOf("Content-Type" to "application/json")
        // Each header is added only when its value is non-null.
        if (apiKey != null) headers["X-Api-Key"] = apiKey
        if (idempotencyKey != null) headers["Idempotency-Key"] = idempotencyKey
        return HttpRequest("POST", baseUrl + path, headers, body)
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Only JSONException is mapped to Decoding; any other exception from the parse block passes
     * through unchanged.
     */
    private inline fun <T> decode(block: () -> T): T = try {
        block()
    } catch (e: JSONException) {
        throw TelvaToError.Decoding(e.message ?: "invalid JSON")
    }

    /** Retry loop – retries transport errors, 429 and 5xx (NOT other 4xx). */
    private suspend fun perform(request: HttpRequest): String {
        // attempt counts sends starting at 1, so with maxAttempts 3 at most three sends happen.
        var attempt = 0
        while (true) {
            attempt += 1
            val response = try {
                // No response at all counts as a transport failure.
                http.send(request) ?: throw TelvaToError.Transport("no response")
            } catch (err: TelvaToError.Transport) {
                // Transport failures have no response headers, so they always wait the plain
                // exponential backoff.
                if (attempt < retryPolicy.maxAttempts) {
                    logger.debug { "Transport error, retrying (attempt $attempt)" }
                    delay(backoff(attempt, null))
                    continue
                }
                throw err
            }

            // On the last allowed attempt this check is skipped, so a 429 or 5xx falls through and
            // is thrown as Server.
            if (attempt < retryPolicy.maxAttempts) {
                val retryIn = retryDelay(response, attempt)
                if (retryIn != null) {
                    logger.debug { "Retrying after ${retryIn}ms (status ${response.statusCode}, attempt $attempt)" }
                    delay(retryIn)
                    continue
                }
            }

            // Non-2xx codes that are not retried, including other 4xx, end here; 401 becomes
            // InvalidApiKey, and every other code becomes Server, with an empty body reported as
            // null.
            if (response.statusCode !in 200..299) {
                if (response.statusCode == 401) throw TelvaToError.InvalidApiKey
                val body = response.bodyString().ifEmpty { null }
                throw TelvaToError.Server(response.statusCode, body)
            }

            // This EmptyResponse is the error that event catches.
            if (response.body.isEmpty()) throw TelvaToError.EmptyResponse
            return response.bodyString()
        }
    }

    private fun retryDelay(response: HttpResponse, attempt: Int): Long? {
        val status = response.statusCode
        val isRetryable = status == 429 || status in 500..599
        if (!isRetryable) return null
        val retryAfter = response.header("Retry-After")
        // Retry-After is honoured only as whole seconds, so "2" becomes 2000 ms, while a date
        // value fails toLongOrNull and falls back to exponential backoff.
        val suggested = retryAfter?.toLongOrNull()?.let { it * 1000 }
        return backoff(attempt, suggested)
    }

    /** Exponential backoff capped at maxDelayMillis. */
    private fun backoff(attempt: Int, suggestedMillis: Long?): Long {
        // A server-suggested delay is used as is, but is still capped at maxDelayMillis.
        if (suggestedMillis != null) return minOf(suggestedMillis, retryPolicy.maxDelayMillis)
        // With a base of 500 ms, attempts 1, 2 and 3 wait 500, 1000 and 2000 ms before the cap
        // applies.
        val exp = (retryPolicy.baseDelayMillis.toDouble() * 2.0.pow((attempt - 1).toDouble())).toLong()
        return minOf(exp, retryPolicy.maxDelayMillis)
    }
}
