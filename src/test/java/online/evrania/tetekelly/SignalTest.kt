/*
 * Checks what reaches the user through the app's socket to AppServer: message notices,
 * announcements and version updates. Each test signs in with online so the app's socket is
 * registered. Then the server, another member or a Peer sends frames. Notices are found by their
 * text in the shadow NotificationManager and followed through the intent their PendingIntent
 * holds. Dialogs are found by their title.
 */
package online.evrania.tetekelly

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignalTest : AppTest() {

    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun notice(text: String): Notification {
        waitUntil { shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == text } }
        return shadowOf(nm).allNotifications.first { it.extras.getString(Notification.EXTRA_TEXT) == text }
    }

    private fun opens(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

    private fun dialog(title: String): AlertDialog {
        // Polls until the latest AlertDialog has this title. A missing dialog, or one with another
        // title, keeps it waiting.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun viewed(): Intent {
        var view: Intent? = null
        // Drains started intents until it finds an ACTION_VIEW. Other intents taken along the way
        // are lost.
        waitUntil { view = generateSequence { nextStarted() }.firstOrNull { it.action == Intent.ACTION_VIEW }; view != null }
        return view!!
    }

    @Test fun messageNoticesOpenTheRightScreen() {
        val me = online("Rudo")
        // The sender must be paid for the server to accept the DM.
        val tino = member("Tino"); server.markPaid(tino)
        Api.sendDm(tino, "Tino", me, "Uri kupi?")
        val dm = opens(notice("Uri kupi?"))
        assertEquals(listOf(ConversationActivity::class.java.name, "dm", tino),
            listOf(dm.component!!.className, dm.getStringExtra("type"), dm.getStringExtra("peer")))

        Api.joinGroup(me, "Rudo", 3); Api.joinGroup(tino, "Tino", 3)
        Api.sendGroup(tino, "Tino", 3, "Mangwanani")
        // Group notices read as sender, colon, text, because that is how the server builds their
        // body.
        val group = opens(notice("Tino: Mangwanani"))
        assertEquals(GroupChatActivity::class.java.name to 3, group.component!!.className to group.getIntExtra("groupId", 0))

        // The server forwards any frame with a to field to that member's socket, adding a from
        // field.
        Peer(this, tino).send(JSONObject().put("type", "notify").put("to", me).put("kind", "system").put("body", "Welcome"))
        assertEquals(ChatsActivity::class.java.name, opens(notice("Welcome")).component!!.className)
    }

    @Test fun anAnnouncementShowsOncePerId() {
        online("Rudo")
        server.setAnnouncement("a1", "Happy holidays")
        notice("Happy holidays")
        Robolectric.buildActivity(ChatsActivity::class.java).setup()
        dialog("Announcement 💚").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The id is stored once the announcement dialog is accepted.
        waitUntil { Store.getLastSeenAnnouncement(app) == "a1" }

        // Resending the seen id must not post a second notice. a2 follows it on the same socket,
        // so waiting for the a2 notice gives the repeat time to be handled before the count.
        server.setAnnouncement("a1", "Happy holidays")
        server.setAnnouncement("a2", "New groups")
        notice("New groups")
        assertEquals(1, shadowOf(nm).allNotifications.count { it.extras.getString(Notification.EXTRA_TEXT) == "Happy holidays" })
    }

    @Test fun aNewerVersionIsNoticedAndOpensTheDownloadPage() {
        online("Rudo")
        val url = "http://localhost/download/tk-2.apk"
        server.setLatestVersion(2, url, "Version 2 is out")
        val update = opens(notice("Version 2 is out"))
        val chats = Robolectric.buildActivity(ChatsActivity::class.java, update).setup()
        // Opening the app from the notice starts the download page view at once, and the dialog
        // still shows.
        assertEquals(url, viewed().dataString)
        dialog("Update Available 📲")
        chats.pause().resume()
        // Lets any work started by resume post a second dialog before the shown dialogs are
        // counted.
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })

        dialog("Update Available 📲").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(url, viewed().dataString)
    }
}
