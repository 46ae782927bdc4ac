/*
 * Holds the fixed base URL shared by network calls.
 */
package io.telvato.internal

internal object Backend {
    const val BASE_URL = "https://backend.deeplink-service.example"
}
