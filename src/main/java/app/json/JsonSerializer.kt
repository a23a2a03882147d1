/*
 * Serializes an object graph to JSON text by reflection. toJsonString fills one StringBuilder, and
 * appendObject writes each property that lacks a JsonIgnore annotation through appendField.
 * appendValue picks a writer by runtime type and recurses through lists, maps and nested objects.
 * All strings and map keys pass through appendQuoted and escapeChar. JsonName changes a property's
 * key, and JsonSerialize transforms its value before it is written.
 */
package app.json

import app.logging.joinTo
import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KProperty1
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

fun toJsonString(obj: Any): String {
    val result = StringBuilder()
    result.appendObject(obj)
    return result.toString()
}

private fun StringBuilder.appendObject(obj: Any) {
    // Properties are read from the runtime class, so a subtype's extra properties are written too.
    val fields = obj.javaClass.kotlin
        .memberProperties
        .filter { p -> p.annotations.none { it is JsonIgnore } }
    fields.joinTo(this, prefix = "{", postfix = "}") { field ->
        appendField(field, obj)
    }
}

private fun StringBuilder.appendList(list: List<*>) {
    list.joinTo(this, prefix = "[", postfix = "]") { appendValue(it) }
}

private fun StringBuilder.appendMap(map: Map<*, *>) {
    // Keys are written as quoted toString text, so the key 1 becomes "1" and a null key becomes
    // "null".
    map.toList().joinTo(this, prefix = "{", postfix = "}") { (key, value) ->
        appendQuoted(key.toString())
        append(": ")
        appendValue(value)
    }
}

private fun StringBuilder.appendQuoted(kotlinString: String) {
    append('"')
    for (i in kotlinString.indices) {
        append(escapeChar(kotlinString[i]))
    }
    append('"')
}

// Writes the property under its @JsonName (or its own name), passing the value through its serializer if one is declared.
private fun StringBuilder.appendField(field: KProperty1<Any, *>, obj: Any) {
    val jsonName = field.annotations
        .find { it is JsonName }
        ?.let { it as JsonName }
    val name = jsonName?.name ?: field.name
    appendQuoted(name)
    append(": ")
    // This lets get read properties that are not public.
    field.isAccessible = true
    val value = field.get(obj)
    val valueSerializer = field.findValueSerializer()
    // A serializer that returns null falls back to the raw value, because ?: treats it the same as
    // having no serializer.
    val serializedValue = valueSerializer?.serialize(value) ?: value
    appendValue(serializedValue)
}

private fun StringBuilder.appendValue(value: Any?) {
    // Any type not matched below, such as Char or an array, is serialized as an object by
    // reflection.
    when (value) {
        null -> append("null")
        is String -> appendQuoted(value)
        is Boolean, is Number -> append(value.toString())
        is List<*> -> appendList(value)
        is Map<*, *> -> appendMap(value)
        else -> appendObject(value)
    }
}

@Suppress("UNCHECKED_CAST")
fun KAnnotatedElement.findValueSerializer(): ValueSerializer<Any?>? {
    val anno = annotations
        .find { a -> a is JsonSerialize }
        ?.let { it as JsonSerialize }
    if (anno == null) {
        return null
    }
    val kotlinClass = anno.serializerClass
    // An object declaration is reused. Otherwise a new instance is built on each call, which needs
    // a constructor that can be called with no arguments.
    return kotlinClass.objectInstance as ValueSerializer<Any?>?
        ?: kotlinClass.createInstance() as ValueSerializer<Any?>
}

/**
 * Returns either an escape String or the Char unchanged, and append accepts both.
 */
private fun escapeChar(ch: Char): Any = when (ch) {
    '\b' -> "\\b"
    '\r' -> "\\r"
    '\u000C' -> "\\f"
    '\n' -> "\\n"
    '\t' -> "\\t"
    '"' -> "\\\""
    '\\' -> "\\\\"
    else -> ch
}
