/*
 * Shared base for the Robolectric tests. A single AppServer serves every test class in the JVM,
 * and its data is cleared after each test while its sockets stay open. member and online create
 * accounts, and waitUntil pumps the main looper for results posted by background work. texts, rows
 * and bubbles read what screens show. Peer is a second WebSocket client that speaks for another
 * member's phone.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayInputStream
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AppServer

/** Tests run against one stand-in server, started before the app reads Api.BASE. */
abstract class AppTest {
    companion object {
        /**
         * The server is lazy, so starting it and setting the property happen on first use.
         * startServer forces that before a test class runs.
         */
        val server: AppServer by lazy { AppServer().start().also { System.setProperty("api.base", it.url) } }
        private var users = 0
        const val SIGNAL_PHONE = "+263770000001"
        /**
         * The file is read relative to the working directory.
         */
        val PNG = java.io.File("src/main/res/drawable/circle_green.png").readBytes()

        @JvmStatic @BeforeClass fun startServer() { server }
    }

    // After each test, so the next App.onCreate already meets a fresh server.
    @After fun freshServer() = server.reset()

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A new member on the server; with [login] the app is registered as them. */
    fun member(name: String, login: Boolean = false): String {
        // Example: a clock remainder of 42 and a counter of 3 append 423. The counter keeps
        // growing for the whole JVM, since reset doesn't clear it.
        val phone = "+2637700" + (System.nanoTime() % 100000) + (users++)
        Api.register(name, phone)
        // Without login the member exists only on the server.
        if (login) Store.saveUser(app, name, phone)
        return phone
    }

    /**
     * Runs the main looper until [cond] holds: background fetches post their results there. Each round
     * moves the clock on by [step], for polls and animations.
     */
    fun waitUntil(timeoutMs: Long = 5000, step: Duration = Duration.ZERO, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // idleFor runs the main-looper tasks that fall due within step. With the default of
            // zero it runs only the tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${timeoutMs} ms")
            // The sleep gives background threads time to finish between rounds. The timeout is
            // measured in wall-clock time, not looper time.
            Thread.sleep(20)
        }
    }

    /** Every text the screen shows, in layout order. */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.isShown && v.text.isNotEmpty()) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    fun texts(a: Activity) = texts(a.window.decorView)

    /** The rows a RecyclerView shows, laid out first. */
    fun rows(rv: RecyclerView): List<View> {
        // A fixed 1080×4000 size makes the RecyclerView lay out its children. Only the rows that
        // fit are returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Registers the app as [name] with its socket on the stand-in. CallSignal's socket outlives a test,
     * so every test that uses it signs in with the same phone.
     */
    fun online(name: String): String {
        Api.register(name, SIGNAL_PHONE); Store.saveUser(app, name, SIGNAL_PHONE)
        // CallSignal.ensure is called each round until the server has a socket for the phone.
        waitUntil { CallSignal.ensure(app); server.isOnline(SIGNAL_PHONE) }
        return SIGNAL_PHONE
    }

    /** The texts of a chat screen's message bubbles. */
    fun bubbles(a: Activity) = rows(a.findViewById(R.id.recycler)).flatMap { texts(it) }

    /** Picks [uri] as the image for the picker [a] just opened, holding a small real PNG. */
    fun pickImage(a: Activity, uri: Uri) {
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(PNG))
        // This must follow the click that opened the picker, or there is no pending request to
        // answer.
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Each call consumes one started intent, and it returns null when none is left.
     */
    fun nextStarted() = shadowOf(app).nextStartedActivity
}

/** Another member's phone on the stand-in's socket: what it receives, and what it sends. */
class Peer(val test: AppTest, val phone: String) {
    val frames = java.util.concurrent.LinkedBlockingQueue<JSONObject>()
    private val ws = okhttp3.OkHttpClient().newWebSocket(
        okhttp3.Request.Builder().url(Api.WS).build(), object : okhttp3.WebSocketListener() {
            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) { frames.add(JSONObject(text)) }
        })
    init {
        ws.send(JSONObject().put("type", "register").put("phone", phone).toString())
        // The constructor returns only once the server maps the phone to this socket.
        test.waitUntil { AppTest.server.isOnline(phone) }
    }
    fun send(frame: JSONObject) = ws.send(frame.toString())
    /** The next frame of [type], skipping others. */
    fun next(type: String): JSONObject {
        var found: JSONObject? = null
        // Frames that don't match are dropped during the search, so a later call to next cannot
        // find them.
        test.waitUntil { while (found == null && frames.isNotEmpty()) frames.poll()!!.takeIf { it.optString("type") == type }?.let { found = it }; found != null }
        return found!!
    }
}
