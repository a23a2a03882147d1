/*
 * Tests the reflection-based writer toJsonString and reader parseJson, together with org.json
 * extension functions and type helpers. Order has one field per feature: JsonName renames a field,
 * JsonSerialize passes the value through a ValueSerializer before writing, and JsonIgnore leaves
 * it out. Its private, lateinit, nested, map and untyped fields show what parseJson can fill.
 * describe prints every field, so one string compares a whole parse.
 */
package app.json

import app.logging.TypeMismatchException
import app.logging.isBoxedOrString
import app.logging.joinTo
import app.logging.toRawClass
import app.parsing.parseJson
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
class JsonTest {
    object Upper : ValueSerializer<String> {
        override fun serialize(value: String): Any? = value.uppercase()
    }

    /**
     * Returns null for every value; the test shows the field is then written with its plain value.
     */
    class Nothing : ValueSerializer<Any?> {
        override fun serialize(value: Any?): Any? = null
    }

    enum class Kind(val value: String) { STANDARD("timesale"), OTHER("") }

    /**
     * Defaults on every parameter give the class a no-argument constructor.
     */
    class Item(val name: String = "", val count: Int = 0)

    class Config {
        lateinit var kind: Kind
    }

    class Order {
        @JsonName("order_id")
        private var id: Long = 0
        @JsonSerialize(Upper::class)
        private var code: String = "abc"
        @JsonSerialize(Nothing::class)
        private var note: String? = "kept"
        @JsonIgnore
        var secret: String = "hidden"
        private lateinit var tags: List<String>
        private var items: List<Item> = emptyList()
        private var prices: Map<String, Double> = emptyMap()
        private var meta: Any? = null
        fun describe() = "$id $code $note $secret $tags ${items.map { it.name + it.count }} $prices $meta"
    }

    @Test
    fun toJsonStringWritesNamesSerializersListsMapsAndEscapes() {
        class Holder(val values: Map<String, Any?>)
        val json = toJsonString(Holder(mapOf("text" to "a\"b\\c\nd\te", "list" to listOf(1, null, true), "nested" to Item("x", 2))))
        // Quote, backslash, newline and tab are written as escapes, and null stays null in lists.
        // The nested Item is written as count then name, not in declared order.
        assertEquals("""{"values": {"text": "a\"b\\c\nd\te", "list": [1, null, true], "nested": {"count": 2, "name": "x"}}}""", json)

        // Only order_id is in the input; every other field keeps its initial value.
        val order = parseJson(StringReader("""{"order_id": 5}"""), Order::class)
        val written = JSONObject(toJsonString(order))
        assertEquals(5, written.getInt("order_id"))
        assertEquals("ABC", written.getString("code"))
        assertEquals("kept", written.getString("note"))
        assertFalse(written.has("secret"))
        // An object with no fields is written as an empty JSON object.
        assertEquals("{}", toJsonString(Any()))
    }

    @Test
    fun parseJsonFillsPrivateLateinitNestedAndUntypedFields() {
        val text = """{"order_id": 7, "code": "q", "tags": ["t"], "unknown": 1,
            "items": [{"name": "pen", "count": 3}], "prices": {"a": 1.5, "b": 2},
            "meta": {"k": [1, {"z": null}]}}"""
        // unknown matches no field and is skipped. For the Double map, 2 becomes 2.0. meta, typed
        // Any?, is filled with plain maps and lists, so it prints as {k=[1, {z=null}]}.
        val order = parseJson(StringReader(text), Order::class)
        assertEquals("7 q kept hidden [t] [pen3] {a=1.5, b=2.0} {k=[1, {z=null}]}", order.describe())
        // Written back and read again, the object keeps its values (code passes its serializer).
        val again = parseJson(StringReader(toJsonString(order)), Order::class)
        assertEquals(order.describe().replace(" q ", " Q "), again.describe())
        // Enums are read by name or by their value.
        assertEquals(Kind.STANDARD, parseJson(StringReader("""{"kind": "timesale"}"""), Config::class).kind)
        assertEquals(Kind.OTHER, parseJson(StringReader("""{"kind": "OTHER"}"""), Config::class).kind)
        // Missing keys keep a data class's defaults.
        assertEquals(0, parseJson(StringReader("""{"name": "n"}"""), Item::class).count)
    }

    @Test
    fun parseJsonRejectsWrongTypes() {
        // Each of these throws: a string for an Int field, a number for a String field, enum text
        // matching neither a name nor a value, and an array where an object is expected.
        assertThrows(TypeMismatchException::class.java) { parseJson(StringReader("""{"count": "3"}"""), Item::class) }
        assertThrows(TypeMismatchException::class.java) { parseJson(StringReader("""{"name": 3}"""), Item::class) }
        assertThrows(TypeMismatchException::class.java) { parseJson(StringReader("""{"kind": "none"}"""), Config::class) }
        assertThrows(TypeMismatchException::class.java) { parseJson(StringReader("[1]"), Item::class) }
    }

    @Test
    fun orgJsonExtensions() {
        val obj = JSONObject("""{"s": "x", "n": 1, "list": [{"a": 1}, {"a": 2}], "inner": {"b": 2}, "none": null}""")
        assertEquals("x", obj.optStringValue("s", "d"))
        // When the value is a number rather than a string, optStringValue returns the fallback.
        assertEquals("d", obj.optStringValue("n", "d"))
        assertEquals(listOf(1, 2), obj.getJsonObjectList("list").map { it.getInt("a") })
        // A missing key gives an empty list, not an exception.
        assertEquals(emptyList<JSONObject>(), obj.getJsonObjectList("absent"))
        val map = obj.toMap()
        // toMap keeps a nested object as a JSONObject and JSON null as JSONObject.NULL, not as
        // Kotlin null.
        assertTrue(map["inner"] is JSONObject)
        assertEquals(JSONObject.NULL, map["none"])
        assertEquals(listOf(1L, 2L), JSONArray().put(1L).put(2L).toLongList())
        // 3000000000 is beyond Int range and still comes out as a Long.
        assertEquals(listOf(1L, 3000000000L), JSONArray("[1, 3000000000]").toLongList())
    }

    @Test
    fun typeHelpers() {
        assertTrue(String::class.java.isBoxedOrString())
        assertTrue(Int::class.javaObjectType.isBoxedOrString())
        assertFalse(List::class.java.isBoxedOrString())
        val listType = Order::class.java.getDeclaredField("items").genericType
        // A parameterized List<Item> field type: toRawClass strips the type argument down to List.
        assertEquals(List::class.java, listType.toRawClass())
        assertFalse(listType.isBoxedOrString())
        val out = StringBuilder()
        // The lambda appends each item itself; joinTo adds the prefix, the postfix and the default
        // ", " separator around it.
        listOf(1, 2).joinTo(out, prefix = "[", postfix = "]") { out.append(it * 10) }
        assertEquals("[10, 20]", out.toString())
        assertEquals("<a; b>", listOf("a", "b").joinTo(StringBuilder(), "; ", "<", ">").toString())
    }
}
