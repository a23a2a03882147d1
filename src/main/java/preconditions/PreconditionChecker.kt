/*
 * Scans the given events for one that satisfies the precondition's condition, stopping at the
 * first match.
 */
package preconditions

import core.ConditionEvaluator
import event.EventRecord
import model.CampaignPrecondition

/**
 * Tells whether any of the given events (the caller reads those of the precondition's time range
 * from the event store) is the precondition's event with its rules met: all of them for "and" or a
 * blank operator, any of them for "or".
 */
class PreconditionChecker(private val precondition: CampaignPrecondition, private val evaluator: ConditionEvaluator) {

    fun isFulfilled(events: List<EventRecord>): Boolean = events.any { matches(it) }

    private fun matches(event: EventRecord): Boolean {
        val condition = precondition.condition
        if (event.name != condition.eventName) return false
        // Without rules, the name alone decides, even for an event without parameters; with rules,
        // an event without parameters never matches.
        if (condition.rules.isEmpty()) return true
        val params = event.params ?: return false
        // Compared ignoring case, so "OR" also means any. Every other text, unknown ones included,
        // means all rules must hold.
        return if (condition.operator.equals("or", ignoreCase = true)) {
            condition.rules.any { evaluator.evaluate(it, params) }
        } else {
            condition.rules.all { evaluator.evaluate(it, params) }
        }
    }
}
