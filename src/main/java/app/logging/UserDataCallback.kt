/*
 * A one-method callback with no arguments and no result.
 */
package app.logging

interface UserDataCallback {
    fun onUserDataReady()
}
