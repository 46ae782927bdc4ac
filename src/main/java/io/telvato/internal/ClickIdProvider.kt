/*
 * Contract for a suspending source of a click identifier, null when absent.
 */
package io.telvato.internal

interface ClickIdProvider {
    suspend fun fetchClickId(): String?
}
