/*
 * Supplies the current time through one overridable call.
 */
package cymenia

/**
 * The clock of the SDK, in epoch milliseconds. Open, so a test can put another time in its place.
 */
internal open class SystemTimer {
    open fun now(): Long = System.currentTimeMillis()
}
