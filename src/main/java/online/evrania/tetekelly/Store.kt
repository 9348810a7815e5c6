/*
 * Keeps local state in the private SharedPreferences file tetekelly: device id, user name and
 * phone, flags, and the assistant history as one JSON array string. Writes use apply, so they are
 * visible to later reads in the process at once and reach disk in the background.
 */
package online.evrania.tetekelly

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Local settings and the Tete Kelly history, kept in SharedPreferences. */
object Store {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("tetekelly", Context.MODE_PRIVATE)

    /** Made once per install. */
    fun deviceId(ctx: Context): String {
        val p = prefs(ctx)
        // The first call stores a random UUID; later calls return that same value.
        return p.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            p.edit().putString("device_id", it).apply()
        }
    }

    /** Registered means a phone is saved. */
    fun isRegistered(ctx: Context) = phone(ctx).isNotBlank()
    /**
     * A missing key reads as empty text.
     */
    fun phone(ctx: Context): String = prefs(ctx).getString("phone", "") ?: ""
    fun name(ctx: Context): String = prefs(ctx).getString("name", "") ?: ""
    fun saveUser(ctx: Context, name: String, phone: String) =
        prefs(ctx).edit().putString("name", name).putString("phone", phone).apply()
    fun setName(ctx: Context, name: String) = prefs(ctx).edit().putString("name", name).apply()

    fun getLastSeenAnnouncement(ctx: Context): String = prefs(ctx).getString("last_announcement", "") ?: ""
    fun setLastSeenAnnouncement(ctx: Context, id: String) =
        prefs(ctx).edit().putString("last_announcement", id).apply()

    fun bgPromptDone(ctx: Context) = prefs(ctx).getBoolean("bg_prompt_done", false)
    fun setBgPromptDone(ctx: Context) = prefs(ctx).edit().putBoolean("bg_prompt_done", true).apply()
    fun oemGuideDone(ctx: Context) = prefs(ctx).getBoolean("oem_guide_done", false)
    fun setOemGuideDone(ctx: Context) = prefs(ctx).edit().putBoolean("oem_guide_done", true).apply()

    fun loadAiHistory(ctx: Context): List<Msg> {
        // Missing or unparsable history gives an empty list instead of an error.
        val arr = runCatching { JSONArray(prefs(ctx).getString("ai_history", "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // An absent ts reads as 0 and an absent media as null; saving a null media leaves the
            // key out, so null comes back as null.
            Msg(o.optString("text"), o.optBoolean("fromMe"), o.optLong("ts"), media = o.optString("media", null))
        }
    }

    fun saveAiHistory(ctx: Context, msgs: List<Msg>) {
        val arr = JSONArray()
        for (m in msgs) arr.put(JSONObject().put("text", m.text).put("fromMe", m.fromMe).put("ts", m.ts)
            .put("media", m.media))
        // The whole list replaces the stored history on every save.
        prefs(ctx).edit().putString("ai_history", arr.toString()).apply()
    }
}
