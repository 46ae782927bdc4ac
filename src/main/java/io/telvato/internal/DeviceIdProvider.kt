/*
 * Abstracts a suspending lookup of an install identifier; DeviceIdentity implements it.
 */
package io.telvato.internal

interface DeviceIdProvider {
    suspend fun resolve(): String?
}
