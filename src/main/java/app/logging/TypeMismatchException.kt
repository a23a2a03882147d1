/*
 * Thrown by the adapters and the JSON reader when a value has the wrong type.
 */
package app.logging

open class TypeMismatchException(message: String) : Exception(message)
