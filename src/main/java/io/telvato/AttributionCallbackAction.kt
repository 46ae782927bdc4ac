/*
 * Binds a callback to a cached attribution as a parameterless function for later invocation.
 */
package io.telvato

import io.telvato.model.TelvaToAttribution

/** Delivers a cached attribution to [callback]. */
internal class AttributionCallbackAction(
    private val callback: (TelvaToAttribution) -> Unit,
    private val cached: TelvaToAttribution,
) : () -> Unit {
    override fun invoke() {
        // Passes the same cached value on every call.
        callback(cached)
    }
}
