/*
 * Extension helpers on org.json types. Each one locks the receiver while it reads, so code that
 * locks the same object cannot change it partway through.
 */
package app.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the value only when it is a String: a number 5 under name gives default, not "5", and so
 * does a missing key.
 */
@PublishedApi
internal fun JSONObject.optStringValue(name: String, default: String): String = synchronized(this) {
    val result = opt(name)
    return if (result is String) result else default
}

fun JSONArray.toLongList(): List<Long> {
    synchronized(this) {
        return List(length()) {
            // Each element must be a number, which is widened to a Long; anything else throws.
            (get(it) as Number).toLong()
        }
    }
}

/**
 * A missing key, or a value that is not an array, gives an empty list; an element that is not an
 * object makes getJSONObject throw.
 */
public fun JSONObject.getJsonObjectList(name: String): List<JSONObject> {
    synchronized(this) {
        val list = arrayListOf<JSONObject>()
        val array = optJSONArray(name) ?: return list

        for (i in 0 until array.length()) {
            list.add(array.getJSONObject(i))
        }
        return list
    }
}

/**
 * Copies keys in the order the object's keys() iterator gives them.
 */
public fun JSONObject.toMap(): Map<String, Any> = synchronized(this) {
    val map = mutableMapOf<String, Any>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Values are copied as they are, nested objects and JSONObject.NULL included.
        map.put(key, get(key))
    }
    return map
}
