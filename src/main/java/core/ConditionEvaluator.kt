/*
 * Decides whether one rule holds for an event. evaluate reads both sides, tries to read them as
 * numbers through compareNumbers, and picks the comparison by operator.
 */
package core

import org.json.JSONObject

/**
 * Checks one rule of a campaign condition, {"key", "operator", "value"}, against an event's
 * parameters. Operators: "eq" and "neq" (as numbers when both sides are numbers, else as text),
 * "gt", "gte", "lt", "lte" (numbers only; numeric text counts as a number) and "contains" (text).
 * A missing parameter, a parameter of the wrong type or an unknown operator does not match.
 */
class ConditionEvaluator {

    fun evaluate(rule: JSONObject, params: JSONObject): Boolean {
        val key = rule.optString("key")
        // isNull is true for a missing key as well as for a JSON null, so an absent side on either
        // end means no match.
        if (params.isNull(key) || rule.isNull("value")) return false
        val actual = params.get(key)
        val expected = rule.get("value")
        // This is null when either side isn't numeric. Example: "10" and 10.0 compare as numbers
        // and are eq, while "10" and "ten" fall back to text.
        val order = compareNumbers(actual, expected)
        // Operators match in any case, so "GT" works like "gt".
        return when (rule.optString("operator").lowercase()) {
            "eq" -> if (order != null) order == 0 else actual.toString() == expected.toString()
            "neq" -> if (order != null) order != 0 else actual.toString() != expected.toString()
            "gt" -> order != null && order > 0
            "gte" -> order != null && order >= 0
            "lt" -> order != null && order < 0
            "lte" -> order != null && order <= 0
            "contains" -> actual is String && actual.contains(expected.toString())
            else -> false
        }
    }

    private fun compareNumbers(a: Any, b: Any): Int? {
        val x = number(a) ?: return null
        val y = number(b) ?: return null
        return x.compareTo(y)
    }

    /**
     * Surrounding spaces are ignored, so " 12 " reads as 12.
     */
    private fun number(value: Any): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }
}
