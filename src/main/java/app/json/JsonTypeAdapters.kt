/*
 * Strict number checking, and lookup of the TypeAdapter for the eight scalar JVM types, boxed or
 * primitive. The JSON reader calls getAdapter for scalar property types, and each numeric adapter
 * narrows or widens through asNumber.
 */
package app.json

import app.logging.TypeMismatchException
import app.logging.isBoxedOrString
import java.lang.reflect.Type

/**
 * PublishedApi makes this internal helper callable from public inline functions.
 */
@PublishedApi
internal fun asNumber(number: Any?): Number = checkNumber(number)

/**
 * Anything that is not a Number, null included, throws. Int, Long and Double values are returned
 * unchanged.
 */
private fun checkNumber(number: Any?):Number {
    if(number is Number) {
        return number
    }else{
        throw TypeMismatchException("Expected number ,was: ${number}")
    }
}

@PublishedApi
internal fun getAdapter(type: Type): TypeAdapter<out Any> {
    type.isBoxedOrString()
    // Throws NullPointerException for any type outside the eight handled in findAdapter.
    return findAdapter(type)!!
}

/**
 * The comparisons use identity on Class objects; types not listed, such as Char, give null.
 */
fun findAdapter(type: Type): TypeAdapter<out Any>? {
    // Both the boxed and primitive class of each type map to the same adapter. Generic and other
    // types give null.
    return when {
        type === Byte::class.javaObjectType || type === Byte::class.javaPrimitiveType -> ByteAdapter
        type === Short::class.javaObjectType || type === Short::class.javaPrimitiveType -> ShortAdapter
        type === Int::class.javaObjectType || type === Int::class.javaPrimitiveType -> IntAdapter
        type === Long::class.javaObjectType || type === Long::class.javaPrimitiveType -> LongAdapter
        type === Float::class.javaObjectType || type === Float::class.javaPrimitiveType -> FloatAdapter
        type === Double::class.javaObjectType || type === Double::class.javaPrimitiveType -> DoubleAdapter
        type === Boolean::class.javaObjectType || type === Boolean::class.javaPrimitiveType -> BooleanAdapter
        type === String::class.java -> StringAdapter
        else -> null
    }
}
