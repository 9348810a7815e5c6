/*
 * Checks the groups list, a group chat, a member's profile screen and the calls list on
 * Robolectric, with state seeded through Api on AppServer. The server refuses group sends from
 * members who have left, so one test leaves and rejoins around a failed send. Member list entries,
 * the profile buttons and call rows are checked by the extras of the intents they start.
 */
package online.evrania.tetekelly

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GroupsTest : AppTest() {

    @Test fun communitiesHeadGroupsAndJoinOpensTheChat() {
        member("Rudo", login = true)
        val screen = Robolectric.buildActivity(GroupsActivity::class.java).setup().get()
        val rv = screen.findViewById<RecyclerView>(R.id.recycler)
        // There are five rows once the list loads: a community header first, then group rows.
        waitUntil { rv.adapter!!.itemCount == 5 }
        assertEquals("🏙  Harare", rows(rv)[0].findViewById<TextView>(R.id.communityName).text.toString())
        val row = rows(rv)[1]
        // texts gives the shown texts in layout order: icon, name, member count and button label.
        assertEquals(listOf("👥", "Harare Friends", "0 members", "Join"), texts(row))
        row.findViewById<Button>(R.id.groupBtn).performClick()
        var chat: Intent? = null
        // The result is polled, because nextStarted stays null until the screen has started the
        // chat.
        waitUntil { chat = nextStarted(); chat != null }
        assertEquals(GroupChatActivity::class.java.name, chat!!.component!!.className)
        assertEquals(2, chat!!.getIntExtra("groupId", 0))
        // The button label changes only after the list reloads with this member joined.
        waitUntil { texts(rows(rv)[1]).last() == "Open" }
    }

    @Test fun groupChatShowsSendersAndMembersOpenTheirProfile() {
        val me = member("Rudo", login = true)
        val tino = member("Tino")
        Api.updateProfile(tino, "Tino", "male", "31", "")
        // Both members must belong to group 2, since the server rejects sends from non-members.
        Api.joinGroup(me, "Rudo", 2); Api.joinGroup(tino, "Tino", 2)
        Api.sendGroup(tino, "Tino", 2, "Mhoro vese")
        val chat = Robolectric.buildActivity(GroupChatActivity::class.java, Intent(app, GroupChatActivity::class.java)
            .putExtra("groupId", 2).putExtra("groupName", "Harare Friends")).setup().get()
        waitUntil { bubbles(chat).containsAll(listOf("Tino", "Mhoro vese")) }
        chat.findViewById<TextView>(R.id.input).text = "Makadii"
        chat.findViewById<View>(R.id.sendBtn).performClick()
        waitUntil { "Makadii" in bubbles(chat) }
        // Bubbles for this member's own messages carry no sender name; only other members' bubbles
        // do.
        assertFalse("Rudo" in bubbles(chat))
        // Leaving makes the next send fail on the server, and the screen reports that failure with
        // a toast.
        Api.leaveGroup(me, 2)
        chat.findViewById<TextView>(R.id.input).text = "Uripo?"
        chat.findViewById<View>(R.id.sendBtn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Couldn't send" }
        // Rejoining puts this member back into the member list that the call button shows.
        Api.joinGroup(me, "Rudo", 2)

        // The click is repeated each round until an AlertDialog has been shown.
        waitUntil { chat.findViewById<View>(R.id.callBtn).performClick(); ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // A member without an age shows the name alone. A member with age 31 shows the name, a
        // middle dot and 31.
        assertEquals(listOf("Rudo", "Tino · 31"), dialog.items.map { it.toString() })
        dialog.clickOnItem(1)
        val profile = nextStarted()
        assertEquals(MemberProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(tino to "31", profile.getStringExtra("jid") to profile.getStringExtra("age"))
    }

    @Test fun memberProfileOpensMessageAndCall() {
        member("Rudo", login = true)
        val screen = Robolectric.buildActivity(MemberProfileActivity::class.java, Intent(app, MemberProfileActivity::class.java)
            .putExtra("jid", "+263771111111").putExtra("name", "Tino").putExtra("gender", "male").putExtra("age", "31"))
            .setup().get()
        // No bio extra is passed, so the placeholder shows. Age and capitalized gender are joined
        // by a middle dot.
        assertTrue(texts(screen).containsAll(listOf("Tino", "31 · Male", "No bio yet.")))
        screen.findViewById<View>(R.id.msgBtn).performClick()
        val dm = nextStarted()
        assertEquals(listOf("dm", "+263771111111", "Tino"), listOf("type", "peer", "title").map { dm.getStringExtra(it) })
        screen.findViewById<View>(R.id.callBtn).performClick()
        val call = nextStarted()
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        assertEquals("+263771111111" to "Tino", call.getStringExtra("peer") to call.getStringExtra("peerName"))
        // The default here is true, so reading false proves the extra was set to false.
        assertFalse(call.getBooleanExtra("incoming", true))
    }

    @Test fun callsListsDmPeersAndTapCallsThem() {
        // The calls list is built from DM conversations. Sending a DM needs the sender to be paid,
        // or the server answers 402.
        val me = online("Rudo")
        server.markPaid(me)
        val tino = member("Tino")
        Api.sendDm(me, "Rudo", tino, "Mhoro")
        Api.sendDm(me, "Rudo", member("Chipo"), "Mhoro")
        val screen = Robolectric.buildActivity(CallsActivity::class.java).setup().get()
        val rv = screen.findViewById<RecyclerView>(R.id.recycler)
        waitUntil { rv.adapter!!.itemCount == 2 }
        // The row is picked by its text, so the test doesn't depend on row order.
        rows(rv).first { texts(it).contains("Tino") }.performClick()
        val call = nextStarted()
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        assertEquals(tino to "Tino", call.getStringExtra("peer") to call.getStringExtra("peerName"))
        assertFalse(call.getBooleanExtra("incoming", true))
    }
}
