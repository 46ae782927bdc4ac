/*
 * Captures an error and its callback as a parameterless function for deferred delivery.
 */
package io.telvato

/** Delivers an error to [callback]. */
internal class ErrorCallbackAction(
    private val callback: (Throwable) -> Unit,
    private val error: Throwable,
) : () -> Unit {
    override fun invoke() {
        callback(error)
    }
}
