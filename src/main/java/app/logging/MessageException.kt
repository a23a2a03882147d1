/*
 * Exception carrying a message, passed unchanged to TypeMismatchException.
 */
package app.logging

class MessageException(message: String) : TypeMismatchException(message)
