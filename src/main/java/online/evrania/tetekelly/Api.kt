package online.evrania.tetekelly

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Blocking HTTP client for the app server. Call from a background thread. */
object Api {
    /** The server, from the JVM system property api.base. */
    val BASE: String = System.getProperty("api.base", "https://api.example")
    /**
     * Sent as the X-App-Key header on every request built by open.
     */
    const val KEY = "YOUR_APP_KEY"
    /** Real-time WebSocket endpoint. */
    val WS = BASE.replaceFirst("http", "ws") + "/ws"

    /** Absolute URL for an uploaded media path like "/media/x.jpg". */
    fun mediaUrl(rel: String?): String? =
        if (rel.isNullOrBlank()) null else BASE + rel

    /** Per-install id, sent as X-Device-Id when set. */
    @Volatile var deviceId: String = ""

    /**
     * Every call gets a fresh connection; timeouts are 20 s to connect and 120 s to read, so a
     * stalled reply can block the calling thread for up to two minutes.
     */
    private fun open(path: String, method: String): HttpURLConnection {
        val c = URL(BASE + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 20000
        c.readTimeout = 120000
        c.setRequestProperty("X-App-Key", KEY)
        c.setRequestProperty("Accept", "application/json")
        // deviceId is read per request, so setting it later only affects requests opened after
        // that; a blank value omits the header entirely.
        if (deviceId.isNotBlank()) c.setRequestProperty("X-Device-Id", deviceId)
        return c
    }

    private fun body(c: HttpURLConnection): String {
        // Reading responseCode is what sends the request and waits for the status.
        val code = c.responseCode
        // Non-2xx replies are read from errorStream so the server's error JSON still reaches the
        // caller; errorStream can be null, which yields "{}".
        val s = if (code in 200..299) c.inputStream else c.errorStream
        return s?.bufferedReader()?.use { it.readText() } ?: "{}"
    }

    /**
     * Returns the HTTP status with the parsed body so callers can branch on codes such as 402 in
     * sendDm; opening, writing or reading the status can still throw.
     */
    private fun post(path: String, payload: JSONObject): Pair<Int, JSONObject> {
        val c = open(path, "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        val bytes = payload.toString().toByteArray(Charsets.UTF_8)
        // The payload is encoded as UTF-8 before writing, so non-ASCII names and text survive;
        // closing the stream ends the request body.
        DataOutputStream(c.outputStream).use { it.write(bytes) }
        val code = c.responseCode
        // A failed body read degrades to "{}", and the next line turns unparsable text into an
        // empty object, so opt* lookups then return their defaults.
        val txt = runCatching { body(c) }.getOrDefault("{}")
        return code to (runCatching { JSONObject(txt) }.getOrDefault(JSONObject()))
    }

    /** A failed request throws, so callers keep what they show rather than take it for no data. */
    private fun get(path: String): JSONObject {
        val c = open(path, "GET")
        // A non-2xx status with a valid JSON error body comes back as that object rather than
        // throwing; only connection errors or a body that is not a JSON object throw.
        return JSONObject(body(c))
    }

    /**
     * Form-style encoding for query values and path segments, e.g. "+263 77" becomes "%2B263+77".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Missing string fields become "", photo stays null when absent, allowDms and allowCalls
     * default to true and the other flags to false.
     */
    private fun parseMember(o: JSONObject): Member = Member(
        jid = o.optString("jid"),
        name = o.optString("name"),
        gender = o.optString("gender"),
        age = o.optString("age"),
        bio = o.optString("bio"),
        photo = o.optString("photo", null),
        approved = o.optBoolean("approved"),
        verified = o.optBoolean("verified"),
        online = o.optBoolean("online"),
        allowDms = o.optBoolean("allowDms", true),
        allowCalls = o.optBoolean("allowCalls", true)
    )

    // ── Tete Kelly AI ──
    fun register(name: String, phone: String): String {
        // The status code is ignored; when the reply has no greeting, the fixed fallback text is
        // returned.
        val (_, j) = post("/api/app/register", JSONObject().put("name", name).put("phone", phone))
        return j.optString("greeting", "Makadii \uD83D\uDE42 ndini Tete Kelly.")
    }

    fun chat(name: String, phone: String, text: String): List<String> {
        val (_, j) = post("/api/app/chat",
            JSONObject().put("name", name).put("phone", phone).put("text", text))
        val out = mutableListOf<String>()
        val arr = j.optJSONArray("replies") ?: JSONArray()
        // Each reply object's text is trimmed and blanks dropped, e.g. [{"text":" hi
        // "},{"text":""}] gives ["hi"]; a non-object element makes getJSONObject throw.
        for (i in 0 until arr.length()) arr.getJSONObject(i).optString("text").trim().let { if (it.isNotEmpty()) out.add(it) }
        return out
    }

    fun aiHistory(phone: String): List<Msg> {
        val j = get("/api/app/history?phone=" + enc(phone))
        val arr = j.optJSONArray("messages") ?: JSONArray()
        val out = mutableListOf<Msg>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Ownership comes from the string field "from" equal to "me", unlike the group and DM
            // lists, which read a boolean "fromMe".
            out.add(Msg(o.optString("text"), o.optString("from") == "me", tsMillis(o.optString("ts"))))
        }
        return out
    }

    // ── members / directory ──
    fun me(phone: String): Pair<Member, List<Int>> {
        // The member fields and joinedGroups are read from the same top-level object.
        val j = get("/api/app/me?phone=" + enc(phone))
        val groups = mutableListOf<Int>()
        val arr = j.optJSONArray("joinedGroups") ?: JSONArray()
        // getInt throws on an element that is not a number, failing the whole call.
        for (i in 0 until arr.length()) groups.add(arr.getInt(i))
        return parseMember(j) to groups
    }

    fun updateProfile(phone: String, name: String, gender: String, age: String, bio: String): Member {
        val (_, j) = post("/api/app/profile",
            JSONObject().put("phone", phone).put("name", name)
                .put("gender", gender).put("age", age).put("bio", bio))
        return parseMember(j)
    }

    fun uploadPhoto(phone: String, bytes: ByteArray): Member {
        // The boundary is derived from the current time in milliseconds and must match the
        // Content-Type header set below.
        val boundary = "----tk" + System.currentTimeMillis()
        val c = open("/api/app/profile/photo", "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        // Part order: the phone field, then the JPEG bytes as the photo part, then the closing
        // boundary, which carries the trailing "--".
        DataOutputStream(c.outputStream).use { out ->
            fun field(n: String, v: String) { out.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"$n\"\r\n\r\n$v\r\n") }
            field("phone", phone)
            out.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.jpg\"\r\n")
            out.writeBytes("Content-Type: image/jpeg\r\n\r\n")
            out.write(bytes)
            out.writeBytes("\r\n--$boundary--\r\n")
        }
        // The status is not checked; an unreadable or unparsable reply yields a Member built from
        // defaults, with empty strings and a null photo.
        val txt = runCatching { body(c) }.getOrDefault("{}")
        return parseMember(runCatching { JSONObject(txt) }.getOrDefault(JSONObject()))
    }

    fun uploadProof(name: String, phone: String, bytes: ByteArray): List<String> {
        val boundary = "----tk" + System.currentTimeMillis()
        val c = open("/api/app/image", "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        DataOutputStream(c.outputStream).use { out ->
            // UTF-8: writeBytes would keep only the low byte of each character of a name.
            fun field(n: String, v: String) { out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$n\"\r\n\r\n$v\r\n".toByteArray()) }
            // The caption is always the fixed text "Payment proof".
            field("name", name); field("phone", phone); field("caption", "Payment proof")
            out.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"image\"; filename=\"proof.jpg\"\r\n")
            out.writeBytes("Content-Type: image/jpeg\r\n\r\n")
            out.write(bytes)
            out.writeBytes("\r\n--$boundary--\r\n")
        }
        val txt = runCatching { body(c) }.getOrDefault("{}")
        val j = runCatching { JSONObject(txt) }.getOrDefault(JSONObject())
        val out = mutableListOf<String>()
        val arr = j.optJSONArray("replies") ?: JSONArray()
        // Replies are filtered the same way as in chat: trimmed, with blanks dropped.
        for (i in 0 until arr.length()) arr.getJSONObject(i).optString("text").trim().let { if (it.isNotEmpty()) out.add(it) }
        return out
    }

    // ── groups ──
    fun groups(phone: String): List<GroupRow> {
        val j = get("/api/app/groups?phone=" + enc(phone))
        val arr = j.optJSONArray("groups") ?: JSONArray()
        val out = mutableListOf<GroupRow>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // lastMessage is optional, so lastText and lastTs stay null when a group has no
            // message yet.
            val lm = o.optJSONObject("lastMessage")
            out.add(GroupRow(
                id = o.getInt("id"), name = o.optString("name"), kind = o.optString("kind"),
                gender = o.optString("gender"), icon = o.optString("icon"),
                members = o.optInt("members"), joined = o.optBoolean("joined"),
                lastText = lm?.optString("text"), lastTs = lm?.optString("ts")
            ))
        }
        return out
    }

    /**
     * Returns the raw status and body so the caller decides what counts as success.
     */
    fun joinGroup(phone: String, name: String, id: Int): Pair<Int, JSONObject> =
        post("/api/app/groups/$id/join", JSONObject().put("phone", phone).put("name", name))

    fun leaveGroup(phone: String, id: Int): Pair<Int, JSONObject> =
        post("/api/app/groups/$id/leave", JSONObject().put("phone", phone))

    fun groupMessages(phone: String, id: Int, since: Long): List<Msg> {
        // since is passed through unchanged as a query value.
        val j = get("/api/app/groups/$id/messages?phone=" + enc(phone) + "&since=$since")
        val arr = j.optJSONArray("messages") ?: JSONArray()
        val out = mutableListOf<Msg>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // serverId is 0 when the id is missing; media stays null when absent.
            out.add(Msg(o.optString("text"), o.optBoolean("fromMe"),
                tsMillis(o.optString("ts")), senderName = o.optString("senderName"),
                senderJid = o.optString("senderJid"), serverId = o.optLong("id"),
                media = o.optString("media", null)))
        }
        return out
    }

    fun sendGroup(phone: String, name: String, id: Int, text: String): Long {
        val (_, j) = post("/api/app/groups/$id/send",
            JSONObject().put("phone", phone).put("name", name).put("text", text))
        // Returns the server id of the sent message, or 0 when the reply has none.
        return j.optLong("id")
    }

    fun groupMembers(id: Int): List<Member> {
        val j = get("/api/app/groups/$id/members")
        val arr = j.optJSONArray("members") ?: JSONArray()
        return (0 until arr.length()).map { parseMember(arr.getJSONObject(it)) }
    }

    // ── DMs ──
    fun dms(phone: String): List<Convo> {
        val j = get("/api/app/dms?phone=" + enc(phone))
        val arr = j.optJSONArray("conversations") ?: JSONArray()
        // Every entry is tagged "dm"; a missing lastMessage gives empty strings here, whereas
        // groups keeps nulls.
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            val lm = o.optJSONObject("lastMessage")
            Convo("dm", o.optString("peer"), o.optString("peerName"), o.optString("peerPhoto", null),
                lm?.optString("text").orEmpty(), lm?.optString("ts").orEmpty())
        }
    }

    fun dmMessages(phone: String, peer: String, since: Long): List<Msg> {
        // The peer is URL-encoded into the path segment as well as the phone into the query.
        val j = get("/api/app/dms/" + enc(peer) + "/messages?phone=" + enc(phone) + "&since=$since")
        val arr = j.optJSONArray("messages") ?: JSONArray()
        val out = mutableListOf<Msg>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(Msg(o.optString("text"), o.optBoolean("fromMe"),
                tsMillis(o.optString("ts")), serverId = o.optLong("id"),
                media = o.optString("media", null)))
        }
        return out
    }

    /** Returns Triple(ok, paywalled, message). */
    fun sendDm(phone: String, name: String, peer: String, text: String): Triple<Boolean, Boolean, String> {
        val (code, j) = post("/api/app/dms/" + enc(peer) + "/send",
            JSONObject().put("phone", phone).put("name", name).put("text", text))
        // Status 402 is reported as paywalled with the server's message or a default; any other
        // status takes ok and error from the body, so a failed request with no JSON yields (false,
        // false, "").
        return if (code == 402) Triple(false, true, j.optString("message", "Payment required to connect."))
        else Triple(j.optBoolean("ok"), false, j.optString("error", ""))
    }

    /**
     * The reply is returned unparsed for the caller to read.
     */
    fun paymentInfo(): JSONObject = get("/api/app/payment-info")

    /** WebRTC ICE server config from the server. */
    fun iceServers(): JSONArray = get("/api/app/ice-servers").optJSONArray("iceServers") ?: JSONArray()

    /** Server-side app version check. */
    fun checkVersion(): JSONObject = get("/api/app/version-check")

    /** Fetch the current in-app announcement. */
    fun getAnnouncement(): JSONObject = get("/api/app/announcement")

    /** Register this device's push endpoint with the server. */
    fun registerPushEndpoint(phone: String, endpoint: String): Pair<Int, JSONObject> =
        post("/api/app/push-endpoint", JSONObject().put("phone", phone).put("endpoint", endpoint))

    // ── privacy / moderation / discovery ──
    fun updatePrivacy(phone: String, allowDms: Boolean, allowCalls: Boolean,
                      showPhoto: Boolean, showOnline: Boolean): Member {
        // The request uses snake_case keys, while parseMember reads the updated member back with
        // camelCase keys.
        val (_, j) = post("/api/app/privacy",
            JSONObject().put("phone", phone).put("allow_dms", allowDms)
                .put("allow_calls", allowCalls).put("show_photo", showPhoto)
                .put("show_online", showOnline))
        return parseMember(j)
    }

    /**
     * Like unblock and report, this returns post's status and body pair unchanged.
     */
    fun block(phone: String, target: String) =
        post("/api/app/block", JSONObject().put("phone", phone).put("target", target))

    fun unblock(phone: String, target: String) =
        post("/api/app/unblock", JSONObject().put("phone", phone).put("target", target))

    fun report(phone: String, target: String, reason: String) =
        post("/api/app/report", JSONObject().put("phone", phone).put("target", target).put("reason", reason))

    /** Like a profile; returns mutual=true when it was a mutual like (a match). */
    fun like(phone: String, target: String): Boolean {
        val (_, j) = post("/api/app/like", JSONObject().put("phone", phone).put("target", target))
        // Returns false when the reply lacks mutual or cannot be parsed.
        return j.optBoolean("mutual")
    }

    /**
     * The members array is mapped through parseMember, the same way as in matches and
     * groupMembers.
     */
    fun discover(phone: String): List<Member> {
        val j = get("/api/app/discover?phone=" + enc(phone))
        val arr = j.optJSONArray("members") ?: JSONArray()
        return (0 until arr.length()).map { parseMember(arr.getJSONObject(it)) }
    }

    fun matches(phone: String): List<Member> {
        val j = get("/api/app/matches?phone=" + enc(phone))
        val arr = j.optJSONArray("members") ?: JSONArray()
        return (0 until arr.length()).map { parseMember(arr.getJSONObject(it)) }
    }

    // ── group invite links ──
    fun groupInvite(id: Int): String = get("/api/app/groups/$id/invite").optString("url")

    fun joinByCode(phone: String, name: String, code: String): Pair<Int, String> {
        val (_, j) = post("/api/app/groups/join-by-code",
            JSONObject().put("phone", phone).put("name", name).put("code", code))
        // A reply without these fields gives 0 and "", so callers can treat group id 0 as no group
        // joined.
        return j.optInt("groupId", 0) to j.optString("groupName", "")
    }

    // ── photo upload (DM / group) — returns the served media URL ──
    private fun postImage(path: String, fields: Map<String, String>, bytes: ByteArray): String {
        val b = "----tk" + System.currentTimeMillis()
        val c = open(path, "POST").apply { doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$b") }
        // Each map entry becomes one form part, in the map's iteration order, before the image
        // part; mapOf keeps insertion order.
        DataOutputStream(c.outputStream).use { o ->
            for ((k, v) in fields) o.writeBytes("--$b\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n")
            o.writeBytes("--$b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"img.jpg\"\r\n")
            o.writeBytes("Content-Type: image/jpeg\r\n\r\n"); o.write(bytes); o.writeBytes("\r\n")
            o.writeBytes("--$b--\r\n")
        }
        val txt = runCatching { body(c) }.getOrDefault("{}")
        // Returns the media path from the reply, or "" on any failure; mediaUrl turns a blank path
        // into null.
        return runCatching { JSONObject(txt) }.getOrDefault(JSONObject()).optString("media", "")
    }

    /**
     * The DM image goes to the peer's image path, with the sender's phone as the only form field.
     */
    fun sendDmImage(phone: String, peer: String, bytes: ByteArray) =
        postImage("/api/app/dms/" + enc(peer) + "/image", mapOf("phone" to phone), bytes)

    fun sendGroupImage(phone: String, id: Int, bytes: ByteArray) =
        postImage("/api/app/groups/$id/image", mapOf("phone" to phone), bytes)

    // Server timestamps are not parsed; messages are stamped with the local receive time.
    private fun tsMillis(ts: String): Long = System.currentTimeMillis()
}
