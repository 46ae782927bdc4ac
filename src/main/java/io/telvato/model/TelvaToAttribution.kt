/*
 * Holds an attribution outcome with an optional id and an optional deep link.
 */
package io.telvato.model

data class TelvaToAttribution(
    val id: Int? = null,
    val attributed: Boolean,
    val deepLink: TelvaToDeepLink? = null,
)
