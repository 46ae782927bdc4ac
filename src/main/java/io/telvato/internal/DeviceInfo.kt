/*
 * Captures the app's package name and a fixed Android platform label as an immutable value.
 */
package io.telvato.internal

import android.content.Context

internal data class DeviceInfo(
    val bundleId: String,
    val platform: String,
) {
    companion object {
        fun from(context: Context): DeviceInfo = DeviceInfo(
            bundleId = context.packageName,
            platform = "Android",
        )
    }
}
