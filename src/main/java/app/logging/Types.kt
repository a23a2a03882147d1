/*
 * Reflection helpers for classifying a java.lang.reflect.Type, plus a joinTo overload whose
 * transform appends directly to the builder instead of returning text.
 */
package app.logging

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
// explicit import so the call below resolves to the standard library's joinTo instead of this file's
import kotlin.collections.joinTo

/**
 * A Class stays as it is, and a ParameterizedType like List<String> gives List. Wildcards, type
 * variables and generic array types throw.
 */
fun Type.toRawClass(): Class<Any> {
    return when (this) {
        is Class<*> -> this
        is ParameterizedType -> this.rawType as? Class<*>
        else -> null
    }?.let { it as Class<Any> } ?: throw UnsupportedOperationException("Unknown type $this")
}

/**
 * javaPrimitiveType is non-null for primitive and boxed classes alike, so int, Integer and String
 * all give true. Parameterized types give false.
 */
fun Type.isBoxedOrString(): Boolean {
    return when (this) {
        is Class<*> -> this.kotlin.javaPrimitiveType != null || this == java.lang.String::class.java
        else -> false
    }
}

/**
 * The stdlib appends the separator before each transform call and "" after it, so output keeps the
 * order prefix, item, separator, item. Items beyond the limit are never passed to transform.
 */
fun <T> Iterable<T>.joinTo(
    stringBuilder: StringBuilder,
    separator: CharSequence = ", ",
    prefix: CharSequence = "",
    postfix: CharSequence = "",
    limit: Int = -1,
    truncated: CharSequence = "...",
    transform: ((T) -> Unit)? = null
): StringBuilder = joinTo(stringBuilder, separator, prefix, postfix, limit, truncated) {
    (transform ?: return@joinTo it.toString()).invoke(it)
    ""
}
