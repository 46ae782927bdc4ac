/*
 * Delegates to the instance's event queue, passing the API client along.
 */
package io.telvato

import io.telvato.internal.net.TelvaToApi

/** Flushes the queued events through [api]. */
internal suspend fun TelvaTo.flushEvents(api: TelvaToApi) {
    eventQueue.flush(api)
}
