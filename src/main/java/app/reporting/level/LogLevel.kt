/*
 * Severity passed to SentryReporter.report, which ErrorReporter maps to a Logcat level.
 */
package app.reporting.level

enum class LogLevel {
    WARNING,
    ERROR
}
