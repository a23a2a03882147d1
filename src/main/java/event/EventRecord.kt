package event

import org.json.JSONObject

/** A logged event as the event store keeps it: its name, time (epoch ms) and parameters. */
class EventRecord(val name: String, val timeMillis: Long, val params: JSONObject?)
