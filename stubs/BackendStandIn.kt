/*
 * Stand-in for the TelvaTo backend, which can't be had here: a small HTTP server on this machine's
 * loopback that serves what TelvaToApi calls (install, open, events and link resolution) from a
 * data file of API keys, links by slug and clicks (an lt_click token to a link's slug). Every
 * answer is computed from that data, the request and what it has recorded. It answers a repeated
 * Idempotency-Key with its first recorded answer, and keeps what arrived in [received].
 */
package io.telvato.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class BackendStandIn(dataFile: File) {
    /** One request as it arrived. */
    data class Received(val path: String, val apiKey: String?, val idempotencyKey: String?, val body: JSONObject?)

    private val data = JSONObject(dataFile.readText())
    private val apiKeys = data.getJSONArray("apiKeys").let { keys -> (0 until keys.length()).map(keys::getString).toSet() }
    private val links = data.getJSONObject("links")
    private val clicks = data.getJSONObject("clicks")

    // Recorded state, guarded by this.
    private val attributedDevices = mutableMapOf<String, Boolean>()
    private val answered = mutableMapOf<String, Pair<Int, JSONObject>>()
    private var nextId = 1

    val received = CopyOnWriteArrayList<Received>()

    private var server: HttpServer? = null
    private var port = 0

    /** The base URL to configure the SDK with. */
    val baseUrl: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:$port"

    /** Starts serving, on a free port the first time and on the same one after [stop]. */
    fun start(): BackendStandIn = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> exchange.use { respond(it) } }
            start()
        }
        port = server!!.address.port
    }

    /** Stops serving: the SDK's requests then fail as when the device is offline. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun respond(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotEmpty() }
        val (status, answer) = synchronized(this) {
            answer(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery, exchange.requestHeaders.getFirst("X-Api-Key"),
                exchange.requestHeaders.getFirst("Idempotency-Key"), body?.let(::JSONObject))
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(method: String, path: String, query: String?, apiKey: String?, idempotencyKey: String?, body: JSONObject?): Pair<Int, JSONObject> {
        received.add(Received(path, apiKey, idempotencyKey, body))
        if (method == "GET" && path == "/v1/links/resolve") {
            val params = query.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            return link(params["slug"])?.let { 200 to it } ?: notFound()
        }
        if (method != "POST" || body == null) return 400 to JSONObject().put("error", "expected a JSON POST")
        if (apiKey !in apiKeys) return 401 to JSONObject().put("error", "unknown API key")
        idempotencyKey?.let { key -> answered[key]?.let { return it } }
        val result = when (path) {
            "/v1/events/install" -> install(body)
            "/v1/events/open" -> link(body.optString("slug"))?.let { 200 to JSONObject().put("deepLink", it) } ?: notFound()
            "/v1/events" -> 200 to JSONObject().put("id", nextId++).put("attributed", attributedDevices[body.optString("deviceId")] == true)
            else -> notFound()
        }
        // A consent-false install records nothing, so nothing is kept under its key.
        if (idempotencyKey != null && result.first == 200 && body.optBoolean("consent", true)) answered[idempotencyKey] = result
        return result
    }

    /** Attributes the install when its clickId is a known click; records it only with consent. */
    private fun install(body: JSONObject): Pair<Int, JSONObject> {
        val link = link(clicks.optString(body.optString("clickId")))
        val answer = JSONObject().put("attributed", link != null)
        link?.let { answer.put("deepLink", it) }
        if (body.optBoolean("consent")) {
            attributedDevices[body.optString("deviceId")] = link != null
            answer.put("install", JSONObject().put("id", nextId++))
        }
        return 200 to answer
    }

    private fun link(slug: String?): JSONObject? =
        slug?.let { links.optJSONObject(it) }?.let { JSONObject(it.toString()).put("slug", slug) }

    private fun notFound() = 404 to JSONObject().put("error", "not found")
}
