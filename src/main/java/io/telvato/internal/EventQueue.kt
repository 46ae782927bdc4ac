/*
 * Keeps event requests in the key-value store under one key as a JSON array of id/request pairs so
 * they can be retried later. Every read-modify-write runs under one lock. flush takes a snapshot,
 * sends each entry with its stored id, then removes each success by reloading storage, so entries
 * added meanwhile are kept.
 */
package io.telvato.internal

import io.telvato.TelvaToLogLevel
import io.telvato.internal.net.EventRequest
import io.telvato.internal.net.TelvaToApi
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persisted queue for events that could not be sent.
 *
 * Each event is stored together with the idempotency key it was first attempted with,
 * and replayed with that same key. The queue is capped (default 100); when full,
 * the oldest event is dropped first.
 */
internal class EventQueue(
    private val store: KeyValueStore,
    private val key: String,
    private val logger: Logger,
    private val maxItems: Int = 100
) {
    private data class Entry(val id: String, val request: EventRequest)

    private val lock = Any()

    fun pendingCount(): Int = synchronized(lock) { load().size }

    fun clear() {
        synchronized(lock) {
            store.putString(key, null)
        }
    }

    fun enqueue(request: EventRequest, idempotencyKey: String) {
        synchronized(lock) {
            val items = load().toMutableList()
            items.add(Entry(idempotencyKey, request))
            // Trims from the front: with maxItems 100 and 100 stored, adding one gives 101, and
            // removing index 0 keeps the newest 100.
            while (items.size > maxItems) items.removeAt(0)
            save(items)
        }
    }

    /** Replay queued events in order. A failure leaves that event in place and moves on to the next one. */
    suspend fun flush(api: TelvaToApi) {
        // The lock is held only to copy the list, so the suspending network calls run without it.
        val items = synchronized(lock) { load() }
        if (items.isEmpty()) return
        logger.debug { "Flushing ${items.size} queued event(s)" }
        for (item in items) {
            try {
                api.event(item.request, item.id)
                // Removal matches by id, so every entry sharing that idempotency key is dropped
                // together.
                remove(item.id)
            } catch (e: CancellationException) {
                // Cancellation is not a send failure: it ends the flush and leaves the rest queued.
                throw e
            } catch (_: Exception) {
                logger.debug { "Queued event ${item.request.eventName} still failing" }
            }
        }
    }

    private fun remove(id: String) = synchronized(lock) {
        save(load().filterNot { it.id == id })
    }

    private fun load(): List<Entry> {
        val raw = store.getString(key) ?: return emptyList()
        // Any parse error discards the whole stored queue and yields an empty list rather than
        // throwing.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                Entry(obj.getString("id"), EventRequest.fromJson(obj.getJSONObject("request")))
            }
        }.getOrDefault(emptyList())
    }

    private fun save(items: List<Entry>) {
        // An empty list clears the key, the same state clear() leaves.
        if (items.isEmpty()) {
            store.putString(key, null)
            return
        }
        val array = JSONArray()
        for (entry in items) {
            array.put(JSONObject().put("id", entry.id).put("request", entry.request.toJson()))
        }
        store.putString(key, array.toString())
    }
}
