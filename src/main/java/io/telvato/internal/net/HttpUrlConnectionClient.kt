/*
 * Sends one HTTP request through HttpURLConnection and turns the reply into an HttpResponse
 * holding the status, the body bytes and the headers. Any IOException along the way becomes
 * TelvaToError.Transport.
 */
package io.telvato.internal.net

import io.telvato.TelvaToError
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// Default [HttpClient] backed by [HttpURLConnection]. Always invoked off the caller's dispatcher
/// (on `Dispatchers.IO`).
internal class HttpUrlConnectionClient(
    private val timeoutMillis: Long,
) : HttpClient {
    override suspend fun send(request: HttpRequest): HttpResponse =
        withContext(Dispatchers.IO) {
            val connection = (URL(request.url).openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = request.method
                // The same limit governs both connecting and each read.
                connection.connectTimeout = timeoutMillis.toInt()
                connection.readTimeout = timeoutMillis.toInt()
                for ((key, value) in request.headers) {
                    connection.setRequestProperty(key, value)
                }

                // Output is enabled only when a body is present, and the stream is closed before
                // the status is read, so the whole body is written first.
                request.body?.let { body ->
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body) }
                }

                val status = connection.responseCode
                // For non-2xx statuses the errorStream may be null, and that case gives an empty
                // body rather than an error.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val responseBody = stream?.use { it.readBytes() } ?: ByteArray(0)

                // Header names are lowercased; only the first value of each header is kept.
                val headers =
                    connection.headerFields.entries.mapNotNull { (key, values) ->
                        key?.let { it.lowercase() to (values.firstOrNull() ?: "") }
                    }.toMap()

                HttpResponse(status, responseBody, headers)
            } catch (e: IOException) {
                // A null exception message falls back to a fixed text.
                throw TelvaToError.Transport(e.message ?: "transport failure")
            } finally {
                // Runs on success and on failure alike.
                connection.disconnect()
            }
        }
}
