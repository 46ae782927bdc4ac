/*
 * Holds an event's outcome: an optional id and whether it was attributed.
 */
package io.telvato.model

data class TelvaToEventResult(
    val id: Int? = null,
    val attributed: Boolean,
)
