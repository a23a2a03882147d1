/*
 * Builds objects from JSON by reflection. parseJson takes the text and requires a top-level
 * object, then decodeObject creates the instance and sets each matching backing field. decodeValue
 * picks a conversion from the field's generic type and recurses for lists, maps and nested
 * objects. decodeEnum and plainValue handle enums and untyped values.
 */
package app.parsing

import app.json.JsonIgnore
import app.json.JsonName
import app.json.getAdapter
import app.logging.TypeMismatchException
import app.logging.isBoxedOrString
import app.logging.toRawClass
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.Reader
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

/**
 * Reads a JSON object into a new instance of [targetClass], the reverse of toJsonString: each
 * property, private and lateinit ones included, is filled from the key of its name or @JsonName.
 * Unknown keys are ignored and missing keys leave the property's default.
 */
fun <T : Any> parseJson(reader: Reader, targetClass: KClass<T>): T {
    // JSONTokener reads the first value only; an array or a scalar at the top fails the cast and
    // throws.
    val json = JSONTokener(reader.readText()).nextValue() as? JSONObject
        ?: throw TypeMismatchException("Expected a JSON object for ${targetClass.simpleName}")
    return decodeObject(json, targetClass)
}

private fun <T : Any> decodeObject(json: JSONObject, targetClass: KClass<T>): T {
    // createInstance needs a constructor that can be called with no arguments, or one whose
    // parameters all have defaults; otherwise it throws.
    val instance = targetClass.createInstance()
    for (property in targetClass.memberProperties) {
        // Properties with no backing field, such as ones with only a custom getter, have nothing
        // to set and are skipped.
        val field = property.javaField ?: continue
        // Delegated properties, whose backing field is named "...$delegate", are skipped so the
        // delegate object is not overwritten.
        if (property.annotations.any { it is JsonIgnore } || field.name.endsWith("\$delegate")) continue
        val name = property.annotations.filterIsInstance<JsonName>().firstOrNull()?.name ?: property.name
        if (!json.has(name)) continue
        // Access is forced so private, val and lateinit backing fields can be set directly,
        // skipping setters.
        field.isAccessible = true
        field.set(instance, decodeValue(json.get(name), field.genericType))
    }
    return instance
}

private fun decodeValue(value: Any?, type: Type): Any? {
    // A wildcard such as the one Kotlin writes for List<out Foo> is read as its upper bound, Foo.
    // This comes before the null check so that nested types resolve the same way.
    if (type is WildcardType) return decodeValue(value, type.upperBounds[0])
    if (value == null || value == JSONObject.NULL) return null
    val rawClass = type.toRawClass()
    return when {
        // Scalars go through the adapters before the instance check, so an Integer 5 read into a
        // Long field becomes 5L instead of failing.
        type.isBoxedOrString() -> getAdapter(type).fromJson(value)
        rawClass == Any::class.java -> plainValue(value)
        // A value that already fits, such as a JSONObject for a JSONObject field, is stored as it
        // is.
        rawClass.isInstance(value) -> value
        rawClass.isEnum -> decodeEnum(value.toString(), rawClass)
        List::class.java.isAssignableFrom(rawClass) -> {
            val array = value as? JSONArray ?: throw TypeMismatchException("Expected array, was: $value")
            // With a raw List the item type is Any, so items come back as plain maps and lists.
            val itemType = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
            (0 until array.length()).mapTo(ArrayList()) { decodeValue(array.get(it), itemType) }
        }
        Map::class.java.isAssignableFrom(rawClass) -> {
            val obj = value as? JSONObject ?: throw TypeMismatchException("Expected object, was: $value")
            // Keys stay strings; only the values are decoded, with the map's second type argument.
            val valueType = (type as? ParameterizedType)?.actualTypeArguments?.get(1) ?: Any::class.java
            obj.keys().asSequence().associateWithTo(LinkedHashMap()) { decodeValue(obj.get(it), valueType) }
        }
        value is JSONObject -> {
            // A class built around the JSON object itself takes it whole.
            val wrapper = rawClass.constructors.find { it.parameterTypes.contentEquals(arrayOf(JSONObject::class.java)) }
            // A constructor that takes one JSONObject is tried before reading field by field.
            wrapper?.newInstance(value) ?: decodeObject(value, rawClass.kotlin)
        }
        else -> throw TypeMismatchException("Cannot read $value as $type")
    }
}

// An enum constant by name, or by the text one of its String fields holds (its value).
private fun decodeEnum(text: String, enumClass: Class<Any>): Any {
    val constants = enumClass.enumConstants
    return constants.find { (it as Enum<*>).name == text }
        ?: constants.find { constant ->
            enumClass.declaredFields.any {
                // Field access is forced on each String field so that a value held in a private
                // field can be compared.
                it.type == String::class.java && !it.isEnumConstant && it.apply { isAccessible = true }.get(constant) == text
            }
        }
        ?: throw TypeMismatchException("No ${enumClass.simpleName} for: $text")
}

// Untyped values become plain maps and lists, so they can be written back by toJsonString.
private fun plainValue(value: Any?): Any? = when (value) {
    // JSON null becomes Kotlin null at every level, so none of these plain values holds
    // JSONObject.NULL.
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWithTo(LinkedHashMap()) { plainValue(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plainValue(value.get(it)) }
    else -> value
}
