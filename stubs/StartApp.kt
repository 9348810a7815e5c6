/*
 * The app's host here: Robolectric runs the launcher activity against the app server stand-in
 * (stubs/AppServer.kt) and prints what each screen shows. A new user lands on registration, which
 * this run fills in as a person would, then the Chats screen. Start it with the README's command.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import online.evrania.tetekelly.ChatsActivity
import online.evrania.tetekelly.R
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        @JvmStatic @BeforeClass fun startServer() {
            val s = AppServer().start()
            System.setProperty("api.base", s.url)
            println("App server stand-in at ${s.url}")
        }
    }

    @Test fun start() {
        val launcher = Robolectric.buildActivity(ChatsActivity::class.java).create().get()
        var screen: Activity = launcher
        if (launcher.isFinishing) {
            screen = show(shadowOf(launcher).nextStartedActivity)
            screen.findViewById<EditText>(R.id.nameInput).setText(System.getProperty("name", "Chipo"))
            screen.findViewById<EditText>(R.id.phoneInput).setText(System.getProperty("phone", "+263771234567"))
            screen.findViewById<View>(R.id.startBtn).performClick()
            val app = shadowOf(RuntimeEnvironment.getApplication())
            var next: Intent? = null
            for (i in 0 until 250) {
                shadowOf(Looper.getMainLooper()).idle()
                next = app.nextStartedActivity
                if (next?.component?.className == ChatsActivity::class.java.name) break
                Thread.sleep(20)
            }
            screen = show(next ?: error("registration did not open Chats"))
        } else print(screen)
    }

    private fun show(i: Intent): Activity {
        val cls = Class.forName(i.component!!.className).asSubclass(Activity::class.java)
        val a = Robolectric.buildActivity(cls, i).setup().get()
        for (n in 0 until 50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        print(a); return a
    }

    private fun print(a: Activity) {
        println("== ${a.javaClass.simpleName} ==")
        dump(a.window.decorView, "")
    }

    private fun dump(v: View, indent: String) {
        if (!v.isShown) return
        when (v) {
            is EditText -> println("$indent[${v.text.ifEmpty { v.hint ?: "" }}]")
            is TextView -> if (v.text.isNotEmpty()) println("$indent${v.text}")
            is ViewGroup -> for (c in 0 until v.childCount) dump(v.getChildAt(c), if (v.childCount > 1) "$indent  " else indent)
        }
    }
}
