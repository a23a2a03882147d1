/*
 * Reads one org.json value into a scalar Kotlin type. Number adapters accept any Number and
 * convert it with Kotlin's conversions, which truncate and wrap instead of rejecting. Boolean and
 * String adapters accept only that exact type and throw TypeMismatchException otherwise.
 */
package app.json

import app.logging.TypeMismatchException

/**
 * Reads one JSON value (as org.json gives it) into a Kotlin value of type T.
 */
interface TypeAdapter<T> {
    fun fromJson(value: Any?): T
}

object ByteAdapter : TypeAdapter<Byte> {
    /**
     * toByte keeps the low 8 bits: 300 becomes 44.
     */
    override fun fromJson(value: Any?): Byte = asNumber(value).toByte()
}

object ShortAdapter : TypeAdapter<Short> {
    override fun fromJson(value: Any?): Short = asNumber(value).toShort()
}

object IntAdapter : TypeAdapter<Int> {
    /**
     * Fractions are dropped: 3.9 becomes 3. A Long beyond the Int range wraps.
     */
    override fun fromJson(value: Any?): Int = asNumber(value).toInt()
}

object LongAdapter : TypeAdapter<Long> {
    override fun fromJson(value: Any?): Long = asNumber(value).toLong()
}

object FloatAdapter : TypeAdapter<Float> {
    override fun fromJson(value: Any?): Float = asNumber(value).toFloat()
}

object DoubleAdapter : TypeAdapter<Double> {
    /**
     * An Integer 3 from JSON becomes 3.0 here.
     */
    override fun fromJson(value: Any?): Double = asNumber(value).toDouble()
}

object BooleanAdapter : TypeAdapter<Boolean> {
    /**
     * No text is converted: the string "true" throws.
     */
    override fun fromJson(value: Any?): Boolean =
        value as? Boolean ?: throw TypeMismatchException("Expected boolean, was: $value")
}

object StringAdapter : TypeAdapter<String> {
    /**
     * Numbers are not turned into text: 5 throws.
     */
    override fun fromJson(value: Any?): String =
        value as? String ?: throw TypeMismatchException("Expected string, was: $value")
}
