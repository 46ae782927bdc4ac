/*
 * Returns the 32 lowercase hex characters after the first lt_click=, or null for null input or no
 * match.
 */
@file:JvmName("InstallReferrerProviderKt")

package io.telvato.internal

import kotlin.text.Regex

private val LT_CLICK_TOKEN = Regex("lt_click=([a-f0-9]{32})")

/** Extract a TelvaTo `lt_click` token from a raw install referrer string. */
internal fun extractLtClickToken(referrer: String?): String? =
    referrer?.let { LT_CLICK_TOKEN.find(it)?.groupValues?.get(1) }
