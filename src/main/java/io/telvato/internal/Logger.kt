/*
 * Filters log output by an enabled flag and a minimum severity, then writes tagged lines to
 * Android's Log. The inline level methods call the message lambda only after shouldLog passes, so
 * suppressed messages are never built.
 */
package io.telvato.internal

import android.util.Log
import io.telvato.TelvaToLogLevel

internal class Logger(
    val enabled: Boolean,
    val minLevel: TelvaToLogLevel,
) {
    inline fun debug(message: () -> String) {
        if (shouldLog(TelvaToLogLevel.DEBUG)) emit(TelvaToLogLevel.DEBUG, message())
    }

    inline fun info(message: () -> String) {
        if (shouldLog(TelvaToLogLevel.INFO)) emit(TelvaToLogLevel.INFO, message())
    }

    inline fun warning(message: () -> String) {
        if (shouldLog(TelvaToLogLevel.WARNING)) emit(TelvaToLogLevel.WARNING, message())
    }

    inline fun error(message: () -> String) {
        if (shouldLog(TelvaToLogLevel.ERROR)) emit(TelvaToLogLevel.ERROR, message())
    }

    /**
     * NONE as the minimum suppresses everything. Otherwise a level passes when its severity is at
     * least minLevel's.
     */
    fun shouldLog(level: TelvaToLogLevel): Boolean =
        enabled && minLevel != TelvaToLogLevel.NONE && level.severity >= minLevel.severity

    /**
     * ERROR and WARNING map to Log.e and Log.w. All other levels, including INFO, go to Log.d.
     */
    fun emit(level: TelvaToLogLevel, message: String) {
        val line = "[TelvaTo] $message"
        when (level) {
            TelvaToLogLevel.ERROR -> Log.e(TAG, line)
            TelvaToLogLevel.WARNING -> Log.w(TAG, line)
            else -> Log.d(TAG, line)
        }
    }

    companion object {
        const val TAG = "TelvaTo"
    }
}
