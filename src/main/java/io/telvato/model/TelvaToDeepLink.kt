/*
 * Describes a deep link's destination URLs, campaign and channel labels, and utm and custom string
 * maps.
 */
package io.telvato.model

/**
 * A null or empty deepLinkPath gives path "/", and hasRoutableDestination then returns false; an
 * explicit "/" is also treated as having no route.
 */
data class TelvaToDeepLink(
    val slug: String? = null,
    val url: String? = null,
    val deepLinkPath: String? = null,
    val iosUrl: String? = null,
    val androidUrl: String? = null,
    val fallbackUrl: String? = null,
    val campaign: String? = null,
    val channel: String? = null,
    val utm: Map<String, String>? = null,
    val customData: Map<String, String>? = null,
) {
    /** The in-app route, or "/" when none is set. */
    val path: String
        get() = if (deepLinkPath.isNullOrEmpty()) "/" else deepLinkPath

    /** `true` when there's an in-app route to navigate to. */
    val hasRoutableDestination: Boolean
        get() = path != "/"
}
