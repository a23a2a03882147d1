/*
 * Annotations that control how a property is named, skipped or converted when objects are turned
 * into JSON, plus the converter contract that JsonSerialize refers to.
 */
package app.json

import kotlin.reflect.KClass

/** The property is left out of the JSON. */
@Target(AnnotationTarget.PROPERTY)
annotation class JsonIgnore

/** The property is written and read under [name] instead of its own name. */
@Target(AnnotationTarget.PROPERTY)
annotation class JsonName(val name: String)

/** The property's value is written through [serializerClass], an object or a no-argument class. */
@Target(AnnotationTarget.PROPERTY)
annotation class JsonSerialize(val serializerClass: KClass<out ValueSerializer<*>>)

/**
 * Converts a property's value to another value just before it is written.
 */
interface ValueSerializer<T> {
    /** The value to write in place of [value]; null writes the raw value. */
    fun serialize(value: T): Any?
}
