/*
 * Checks app start. The chats list shows a fixed first row above the DM conversations, and the
 * device id is handed to Api. App.onCreate raises the newer-version dialog over the front screen,
 * and an unregistered user is sent to onboarding.
 */
package online.evrania.tetekelly

import android.app.AlertDialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test fun launcherShowsTeteKellyFirstThenConversations() {
        val me = member("Rudo", login = true)
        // The member is paid so the server accepts the two DMs.
        server.markPaid(me)
        val tino = member("Tino"); val farai = member("Farai")
        Api.sendDm(me, "Rudo", tino, "Mhoro Tino")
        Api.sendDm(me, "Rudo", farai, "Mhoro Farai")
        val chats = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()
        val rv = chats.findViewById<RecyclerView>(R.id.recycler)
        waitUntil { rv.adapter!!.itemCount == 3 }
        val titles = rows(rv).map { it.findViewById<TextView>(R.id.title).text.toString() }
        // Conversations come newest first. The server moves a peer to the end of its map on each
        // message and then reverses the map, so the DM sent second leads.
        assertEquals(listOf("Tete Kelly", "Farai", "Tino"), titles)
        assertEquals("Mhoro Farai", rows(rv)[1].findViewById<TextView>(R.id.subtitle).text.toString())
        rows(rv)[1].performClick()
        val open = nextStarted()
        assertEquals(ConversationActivity::class.java.name, open.component!!.className)
        assertEquals("dm" to farai, open.getStringExtra("type") to open.getStringExtra("peer"))
    }

    @Test fun appStartNamesTheDeviceAndOffersANewerVersion() {
        assertEquals(Store.deviceId(app), Api.deviceId)
        member("Rudo", login = true)
        // A resumed front screen for the dialog to attach to.
        val front = Robolectric.buildActivity(MatchesActivity::class.java).setup().get()
        // The version is set before App.onCreate runs again, so its version check finds version 2.
        server.setLatestVersion(2, "http://localhost/download/tk-2.apk", "Version 2 is out")
        (app as App).onCreate()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        // A dialog needs a window token: the application's context has none on a device.
        assertEquals(front.window.attributes.token, ShadowAlertDialog.getLatestAlertDialog().window!!.attributes.token)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var view: android.content.Intent? = null
        // The positive button starts an intent that views the download URL.
        waitUntil { view = nextStarted(); view != null }
        assertEquals("http://localhost/download/tk-2.apk", view!!.dataString)
    }

    @Test fun unregisteredUserIsSentToOnboarding() {
        // A screen that finishes in onCreate is never resumed.
        val chats = Robolectric.buildActivity(ChatsActivity::class.java).create().get()
        assertTrue(chats.isFinishing)
        assertEquals(OnboardingActivity::class.java.name, shadowOf(chats).nextStartedActivity.component!!.className)
    }
}
