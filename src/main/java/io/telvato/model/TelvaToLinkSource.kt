/*
 * Lists the two link sources, deferred and reengagement, as enum constants.
 */
package io.telvato.model

enum class TelvaToLinkSource {
    DEFERRED,
    REENGAGEMENT,
}
