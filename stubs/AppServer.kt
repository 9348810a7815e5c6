/*
 * Stand-in for the Tete Kelly app server (HTTP API at Api.BASE, WebSocket at Api.WS), which can't be
 * had here. It keeps everything in memory and serves it with okhttp's MockWebServer on one port.
 * Groups come from stubs/groups.json, settings (version, announcement, payment info, ICE servers)
 * from stubs/settings.json. Billing stand-in: nobody is paid until a test calls markPaid.
 * Run alone: see the README.
 */
package stubs

import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class AppServer(private val dir: File = File("stubs")) {

    private class Person(val phone: String, var name: String) {
        var gender = ""; var age = ""; var bio = ""; var photo: String? = null
        var paid = false; var allowDms = true; var allowCalls = true; var showPhoto = true; var showOnline = true
        var pushEndpoint: String? = null
        val groups = LinkedHashSet<Int>()
    }

    private class Message(val id: Long, val from: String, val to: String, val text: String, val media: String?) {
        val ts: String = Instant.now().toString()
    }

    private val server = MockWebServer()
    private val lock = Any()
    private val people = LinkedHashMap<String, Person>()
    private val likes = HashSet<Pair<String, String>>()
    private val blocks = HashSet<Pair<String, String>>()
    val reports = ArrayList<Triple<String, String, String>>()
    private val history = HashMap<String, MutableList<JSONObject>>()
    private val dms = ArrayList<Message>()
    private val groupMsgs = ArrayList<Message>()   // "to" holds the group id
    private val inviteCodes = HashMap<String, Int>()
    private val media = HashMap<String, ByteArray>()
    private val sockets = HashMap<String, WebSocket>()
    private val groups: List<JSONObject>
    private var settings = JSONObject(File(dir, "settings.json").readText())
    private var nextId = 1L

    init {
        val g = JSONArray(File(dir, "groups.json").readText())
        groups = (0 until g.length()).map { g.getJSONObject(it) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/ws") MockResponse().withWebSocketUpgrade(SocketListener())
                else synchronized(lock) {
                    try { handle(request) }
                    catch (e: Paywall) { reply(402, JSONObject().put("message", "You need an active package to chat privately. Chat with Tete Kelly to unlock.")) }
                    catch (e: Exception) { reply(400, JSONObject().put("error", e.toString())) }
                }
        }
    }

    fun start(port: Int = 0): AppServer { server.start(port); return this }
    /** The base URL for the api.base setting, without a trailing slash. */
    val url: String get() = server.url("/").toString().trimEnd('/')
    fun shutdown() = server.shutdown()

    // ── calls for tests: what only a test may change ──
    /** Billing stand-in: gives the member an active package. */
    fun markPaid(phone: String) = synchronized(lock) { people[phone]?.paid = true }
    fun pushEndpoint(phone: String): String? = synchronized(lock) { people[phone]?.pushEndpoint }
    /** Forgets all data, as a new server would; sockets stay connected. */
    fun reset() = synchronized(lock) {
        listOf(people, history, inviteCodes, media).forEach { it.clear() }
        listOf(likes, blocks, reports, dms, groupMsgs).forEach { it.clear() }
        settings = JSONObject(File(dir, "settings.json").readText())
    }
    fun isOnline(phone: String) = synchronized(lock) { phone in sockets }
    fun isBlocked(phone: String, target: String) = synchronized(lock) { (phone to target) in blocks }

    fun setAnnouncement(id: String, text: String) = synchronized(lock) {
        settings.put("announcement", JSONObject().put("id", id).put("text", text))
        broadcast(JSONObject().put("type", "announcement").put("id", id).put("text", text))
    }

    fun setLatestVersion(version: Int, url: String, message: String) = synchronized(lock) {
        settings.put("version", JSONObject().put("version", version).put("url", url).put("message", message))
        broadcast(JSONObject().put("type", "version_update").put("version", version).put("url", url).put("message", message))
    }

    // ── HTTP ──
    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val seg = url.pathSegments
        val q = { k: String -> url.queryParameter(k).orEmpty() }
        if (seg[0] == "media") return media[url.encodedPath]?.let { MockResponse().setBody(okio.Buffer().write(it)) }
            ?: MockResponse().setResponseCode(404)
        val path = seg.drop(2).joinToString("/")
        val multipart = r.getHeader("Content-Type").orEmpty().startsWith("multipart/")
        val parts = if (multipart) parts(r) else emptyMap()
        val body = if (r.method == "POST" && !multipart) JSONObject(r.body.readUtf8()) else JSONObject()
        val since = q("since").toLongOrNull() ?: 0
        val phone = if (multipart) String(parts["phone"] ?: ByteArray(0)) else body.optString("phone", q("phone"))
        return when {
            path == "register" -> {
                val p = people.getOrPut(phone) { Person(phone, body.getString("name")) }
                p.name = body.getString("name")
                ok().put("greeting", "Makadii ${p.name} \uD83D\uDE42 ndini Tete Kelly. Ndikubatsire sei?")
            }
            path == "chat" -> {
                val text = body.getString("text")
                val name = body.optString("name")
                val replies = listOf("Ndanzwa, $name: \"$text\".", "Tete Kelly is here for you - tell me more about ${text.split(" ").last()}.")
                addHistory(phone, "me", text, null)
                replies.forEach { addHistory(phone, "tete", it, null) }
                ok().put("replies", JSONArray(replies.map { JSONObject().put("text", it) }))
            }
            path == "history" -> ok().put("messages", JSONArray(history[phone].orEmpty()))
            path == "image" -> {
                val bytes = parts.getValue("image")
                val rel = store(bytes)
                addHistory(phone, "me", String(parts["caption"] ?: ByteArray(0)), rel)
                val reply = "Thank you ${String(parts["name"] ?: ByteArray(0))}, I got your proof (${bytes.size} bytes). " +
                    "It will be checked before your package is opened."
                addHistory(phone, "tete", reply, null)
                ok().put("replies", JSONArray().put(JSONObject().put("text", reply)))
            }
            path == "me" -> member(person(phone), phone).put("joinedGroups", JSONArray(person(phone).groups.toList()))
            path == "profile" -> person(phone).let {
                it.name = body.getString("name"); it.gender = body.optString("gender"); it.age = body.optString("age")
                it.bio = body.optString("bio"); member(it, phone)
            }
            path == "profile/photo" -> person(phone).let { it.photo = store(parts.getValue("photo")); member(it, phone) }
            path == "privacy" -> person(phone).let {
                it.allowDms = body.getBoolean("allow_dms"); it.allowCalls = body.getBoolean("allow_calls")
                it.showPhoto = body.getBoolean("show_photo"); it.showOnline = body.getBoolean("show_online")
                member(it, phone)
            }
            path == "block" -> { person(phone); blocks.add(phone to body.getString("target")); ok().put("ok", true) }
            path == "unblock" -> { blocks.remove(phone to body.getString("target")); ok().put("ok", true) }
            path == "report" -> {
                reports.add(Triple(person(phone).phone, body.getString("target"), body.optString("reason")))
                ok().put("ok", true)
            }
            path == "like" -> {
                val target = body.getString("target")
                likes.add(person(phone).phone to target)
                ok().put("mutual", (target to phone) in likes)
            }
            path == "discover" -> ok().put("members", JSONArray(people.values
                .filter { it.phone != phone && (phone to it.phone) !in likes && !blocked(phone, it.phone) }
                .map { member(it, phone) }))
            path == "matches" -> ok().put("members", JSONArray(people.values
                .filter { (phone to it.phone) in likes && (it.phone to phone) in likes && !blocked(phone, it.phone) }
                .map { member(it, phone) }))
            path == "push-endpoint" -> { person(phone).pushEndpoint = body.getString("endpoint"); ok().put("ok", true) }
            path == "payment-info" -> settings.getJSONObject("paymentInfo")
            path == "ice-servers" -> ok().put("iceServers", settings.getJSONArray("iceServers"))
            path == "version-check" -> settings.getJSONObject("version")
            path == "announcement" -> settings.getJSONObject("announcement")
            path == "dms" -> conversations(phone)
            seg.getOrNull(2) == "dms" -> dm(seg[3], seg[4], phone, since, body, parts)
            path == "groups" -> ok().put("groups", JSONArray(groups.map { g -> groupRow(g, phone) }))
            path == "groups/join-by-code" -> {
                val id = inviteCodes[body.getString("code")] ?: return reply(404, JSONObject().put("error", "unknown code"))
                person(phone).groups.add(id)
                ok().put("groupId", id).put("groupName", group(id).getString("name"))
            }
            seg.getOrNull(2) == "groups" -> group(seg[3].toInt(), seg[4], phone, since, body, parts)
            else -> return reply(404, JSONObject().put("error", "no such endpoint"))
        }.let { reply(200, it) }
    }

    private fun dm(peer: String, action: String, phone: String, since: Long, body: JSONObject, parts: Map<String, ByteArray>): JSONObject {
        if (action == "messages") {
            return ok().put("messages", JSONArray(dms.filter {
                it.id > since && ((it.from == phone && it.to == peer) || (it.from == peer && it.to == phone))
            }.map { msgJson(it, phone) }))
        }
        val me = person(phone)
        val target = people[peer] ?: throw IllegalArgumentException("unknown peer")
        if (!me.paid) throw Paywall()
        if (blocked(phone, peer) || !target.allowDms) return ok().put("ok", false).put("error", "This member can't be messaged.")
        val m = Message(nextId++, phone, peer, body.optString("text"), parts["image"]?.let { store(it) })
        dms.add(m)
        notify(peer, JSONObject().put("kind", "dm").put("title", me.name).put("body", m.text.ifBlank { "📷 Photo" })
            .put("id", m.id).put("peer", phone))
        return ok().put("ok", true).put("id", m.id).put("media", m.media)
    }

    private fun group(id: Int, action: String, phone: String, since: Long, body: JSONObject, parts: Map<String, ByteArray>): JSONObject {
        val g = group(id)
        return when (action) {
            "join" -> { person(phone).groups.add(id); ok().put("ok", true) }
            "leave" -> { person(phone).groups.remove(id); ok().put("ok", true) }
            "members" -> ok().put("members", JSONArray(people.values.filter { id in it.groups }.map { member(it, "") }))
            "invite" -> {
                val code = inviteCodes.entries.firstOrNull { it.value == id }?.key
                    ?: (id.toString(36) + Integer.toHexString(System.identityHashCode(g))).also { inviteCodes[it] = id }
                ok().put("url", "$url/join/$code").put("code", code)
            }
            "messages" -> {
                    ok().put("messages", JSONArray(groupMsgs.filter { it.to == id.toString() && it.id > since }
                    .map { msgJson(it, phone).put("senderName", people[it.from]?.name.orEmpty()).put("senderJid", it.from) }))
            }
            else -> {   // send, image
                val me = person(phone)
                if (id !in me.groups) throw IllegalArgumentException("not a member")
                val m = Message(nextId++, phone, id.toString(), body.optString("text"), parts["image"]?.let { store(it) })
                groupMsgs.add(m)
                for (p in people.values) if (id in p.groups && p.phone != phone) notify(p.phone, JSONObject()
                    .put("kind", "group").put("title", g.getString("name"))
                    .put("body", me.name + ": " + m.text.ifBlank { "📷 Photo" }).put("id", m.id).put("groupId", id))
                ok().put("ok", true).put("id", m.id).put("media", m.media)
            }
        }
    }

    private fun conversations(phone: String): JSONObject {
        val last = LinkedHashMap<String, Message>()
        for (m in dms) if (m.from == phone || m.to == phone) (if (m.from == phone) m.to else m.from).let { last.remove(it); last[it] = m }
        return ok().put("conversations", JSONArray(last.entries.reversed().map { (peer, m) ->
            val p = people[peer]
            JSONObject().put("peer", peer).put("peerName", p?.name ?: peer).put("peerPhoto", p?.takeIf { it.showPhoto }?.photo)
                .put("lastMessage", JSONObject().put("text", m.text.ifBlank { "📷 Photo" }).put("ts", m.ts))
        }))
    }

    private fun groupRow(g: JSONObject, phone: String): JSONObject {
        val id = g.getInt("id")
        val last = groupMsgs.lastOrNull { it.to == id.toString() }
        return JSONObject(g.toString()).put("members", people.values.count { id in it.groups })
            .put("joined", people[phone]?.groups?.contains(id) == true)
            .put("lastMessage", last?.let { JSONObject().put("text", it.text.ifBlank { "📷 Photo" }).put("ts", it.ts) })
    }

    private fun msgJson(m: Message, phone: String) = JSONObject().put("id", m.id).put("text", m.text)
        .put("fromMe", m.from == phone).put("ts", m.ts).put("media", m.media)

    private fun member(p: Person, viewer: String) = JSONObject().put("jid", p.phone).put("name", p.name)
        .put("gender", p.gender).put("age", p.age).put("bio", p.bio)
        .put("photo", if (p.showPhoto || viewer == p.phone) p.photo else null)
        .put("approved", true).put("online", p.showOnline && p.phone in sockets)
        .put("allowDms", p.allowDms).put("allowCalls", p.allowCalls)

    private fun addHistory(phone: String, from: String, text: String, media: String?) {
        history.getOrPut(phone) { ArrayList() }.add(JSONObject().put("from", from).put("text", text)
            .put("media", media).put("ts", Instant.now().toString()))
    }

    private fun person(phone: String) = people[phone] ?: throw IllegalArgumentException("unknown member $phone")
    private fun group(id: Int) = groups.firstOrNull { it.getInt("id") == id && it.optString("kind") != "community" }
        ?: throw IllegalArgumentException("unknown group $id")
    private fun blocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks
    private fun store(bytes: ByteArray): String = "/media/${nextId++}.jpg".also { media[it] = bytes }
    private fun ok() = JSONObject()
    private class Paywall : Exception()

    private fun reply(code: Int, j: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(j.toString())

    /** Splits a multipart/form-data body into its named parts. */
    private fun parts(r: RecordedRequest): Map<String, ByteArray> {
        val boundary = r.getHeader("Content-Type")!!.substringAfter("boundary=")
        val text = String(r.body.readByteArray(), Charsets.ISO_8859_1)
        return text.split("--$boundary").filter { it.contains("\r\n\r\n") }.associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = head.substringAfter("name=\"").substringBefore("\"")
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    // ── real-time socket ──
    private fun notify(phone: String, frame: JSONObject) { sockets[phone]?.send(frame.put("type", "notify").toString()) }
    private fun broadcast(frame: JSONObject) { for (s in sockets.values) s.send(frame.toString()) }

    private inner class SocketListener : WebSocketListener() {
        private var phone: String? = null

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val msg = JSONObject(text)
            if (msg.optString("type") == "register") {
                phone = msg.getString("phone"); sockets[phone!!] = webSocket
                webSocket.send(JSONObject().put("type", "registered").toString())
            } else if (msg.has("to")) {
                val to = msg.getString("to")
                val target = sockets[to]
                if (target == null) webSocket.send(JSONObject().put("type", "unavailable").put("from", to).toString())
                else target.send(msg.put("from", phone).toString())
            }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) = synchronized(lock) { if (sockets[phone] === webSocket) sockets.remove(phone) }
    }
}

/** Starts the stand-in alone on the port of -Dport (8080); prints its URL and serves until stopped. */
fun main() {
    val s = AppServer().start(System.getProperty("port", "8080").toInt())
    println("App server stand-in at ${s.url} (WebSocket ${s.url.replaceFirst("http", "ws")}/ws)")
    while (true) TimeUnit.HOURS.sleep(1)
}
