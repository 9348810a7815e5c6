package online.evrania.tetekelly

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AppServer

/** Tests run against one stand-in server, started before the app reads Api.BASE. */
abstract class AppTest {
    companion object {
        val server: AppServer by lazy { AppServer().start().also { System.setProperty("api.base", it.url) } }
        private var users = 0

        @JvmStatic @BeforeClass fun startServer() { server }
    }

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** A new member on the server; with [login] the app is registered as them. */
    fun member(name: String, login: Boolean = false): String {
        val phone = "+2637700" + (System.nanoTime() % 100000) + (users++)
        Api.register(name, phone)
        if (login) Store.saveUser(app, name, phone)
        return phone
    }

    /** Runs the main looper until [cond] holds: background fetches post their results there. */
    fun waitUntil(timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${timeoutMs} ms")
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
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun nextStarted() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
