/*
 * Log levels with ascending severity numbers; NONE carries the largest value, above ERROR.
 */
package io.telvato

/** Log levels, ordered by [severity]. */
enum class TelvaToLogLevel(val severity: Int) {
    DEBUG(0),
    INFO(1),
    WARNING(2),
    ERROR(3),
    NONE(4),
}
