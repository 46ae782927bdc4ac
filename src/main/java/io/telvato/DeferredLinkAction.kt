/*
 * Binds a callback to a pending deep link as a parameterless function, deferring delivery until
 * invoked.
 */
package io.telvato

import io.telvato.model.TelvaToDeepLink
import io.telvato.model.TelvaToLinkSource

/** Delivers a pending deep link to [callback] as a deferred link. */
internal class DeferredLinkAction(
    private val callback: (TelvaToDeepLink, TelvaToLinkSource) -> Unit,
    private val pending: TelvaToDeepLink,
) : () -> Unit {
    override fun invoke() {
        // The source argument is always DEFERRED, never taken from the link.
        callback(pending, TelvaToLinkSource.DEFERRED)
    }
}
