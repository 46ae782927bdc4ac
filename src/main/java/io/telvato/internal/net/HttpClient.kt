/*
 * A functional interface, so a suspending lambda can implement send.
 */
package io.telvato.internal.net

/**
 * HTTP indirection: sends an [HttpRequest] and returns its [HttpResponse],
 * or null when there is no response.
 */
internal fun interface HttpClient {
    suspend fun send(request: HttpRequest): HttpResponse?
}
