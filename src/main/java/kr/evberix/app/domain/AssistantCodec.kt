/*
 * Turns org.json objects from the Assistant feed into domain values: feed builds an AssistantFeed
 * of cards, draft builds an AssistantDraft, and both hand nested evidence arrays to evidence. The
 * functions keep no state, so call order does not matter. Because items are decoded inside map,
 * one card or evidence entry lacking a required key aborts the whole call with a JSONException.
 */
package kr.evberix.app.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Decoders for the Assistant feed. Optional fields fall back to defaults;
 * required ones are read with getString and throw when missing.
 */
object AssistantCodec {

    fun evidence(a: JSONArray?): List<Evidence> {
        // A null array, as optJSONArray returns for an absent key, gives an empty list; absent
        // sourceUrl or checkedAt become empty strings.
        if (a == null) return emptyList()
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Evidence(
                label = o.getString("label"),
                personId = o.getString("personId"),
                detail = o.getString("detail"),
                sourceUrl = o.optString("sourceUrl"),
                checkedAt = o.optString("checkedAt"),
            )
        }
    }

    fun feed(o: JSONObject): AssistantFeed {
        // A feed without a "cards" key decodes to zero cards rather than failing.
        val cards = o.optJSONArray("cards") ?: JSONArray()
        return AssistantFeed(
            cards = (0 until cards.length()).map { i ->
                val c = cards.getJSONObject(i)
                // The card's checkedAt is read from the key "lastCheckedAt", while the feed's own
                // checkedAt comes from "generatedAt".
                AssistantCard(
                    id = c.getString("id"),
                    kind = c.getString("kind"),
                    personId = c.getString("personId"),
                    title = c.getString("title"),
                    subtitle = c.getString("subtitle"),
                    reason = c.getString("reason"),
                    action = c.getString("action"),
                    status = c.optString("status", "suggested"),
                    background = c.optString("background", "sea"),
                    evidence = evidence(c.optJSONArray("evidence")),
                    sourceUrl = c.optString("sourceUrl"),
                    checkedAt = c.optString("lastCheckedAt"),
                    taskId = c.optString("taskId"),
                )
            },
            settings = o.optJSONObject("settings") ?: JSONObject(),
            checkedAt = o.optString("generatedAt"),
            briefing = o.optJSONObject("briefing"),
        )
    }

    /**
     * saved is true only when status is exactly "saved"; a missing status reads as an empty
     * string, so saved is false.
     */
    fun draft(o: JSONObject) = AssistantDraft(
        id = o.getString("id"),
        cardId = o.getString("cardId"),
        personId = o.getString("personId"),
        mode = o.getString("mode"),
        text = o.getString("text"),
        evidence = evidence(o.optJSONArray("evidence")),
        saved = o.optString("status") == "saved",
    )
}
