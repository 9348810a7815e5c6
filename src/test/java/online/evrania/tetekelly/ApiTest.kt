/*
 * Robolectric tests that call Api directly against the server from AppTest, covering calls no
 * screen makes yet: assistant history and payment info, privacy and blocking, reports, group
 * invite codes, leaving groups and group images.
 */
package online.evrania.tetekelly

import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Api calls that no screen uses yet, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiTest : AppTest() {

    @Test fun historyAndPaymentInfo() {
        val me = member("Rudo")
        Api.chat("Rudo", me, "Ndibatsireiwo")
        val history = Api.aiHistory(me)
        // After one chat call the history's first entry is the user's message, followed by two
        // entries the user did not send.
        assertEquals(listOf(true, false, false), history.map { it.fromMe })
        assertEquals("Ndibatsireiwo", history[0].text)
        assertEquals("USD", Api.paymentInfo().getString("currency"))
    }

    @Test fun privacyBlockingAndReports() {
        val me = member("Rudo"); val tino = member("Tino")
        // Marking the sender paid means any refused message below comes from privacy or blocking.
        server.markPaid(tino)
        val private = Api.updatePrivacy(me, allowDms = false, allowCalls = false, showPhoto = true, showOnline = false)
        assertFalse(private.allowDms || private.allowCalls)
        // A refused message returns false, false and the reason shown to the sender.
        assertEquals(Triple(false, false, "This member can't be messaged."), Api.sendDm(tino, "Tino", me, "Mhoro"))
        Api.updatePrivacy(me, allowDms = true, allowCalls = true, showPhoto = true, showOnline = true)
        assertTrue(Api.sendDm(tino, "Tino", me, "Mhoro").first)

        Api.block(me, tino)
        // Blocking hides the member from discovery and refuses messages; unblocking makes them
        // discoverable again.
        assertTrue(Api.discover(me).isEmpty())
        assertFalse(Api.sendDm(tino, "Tino", me, "Mhoro").first)
        Api.unblock(me, tino)
        assertEquals(listOf(tino), Api.discover(me).map { it.jid })
        Api.report(me, tino, "spam")
        assertEquals(Triple(me, tino, "spam"), server.reports.single())
    }

    @Test fun inviteCodesLeavingAndGroupImages() {
        val me = member("Rudo"); val tino = member("Tino")
        // The code is the last path segment of the invite link.
        val code = Api.groupInvite(3).substringAfterLast("/")
        assertEquals(3 to "Ladies Corner", Api.joinByCode(tino, "Tino", code))
        assertTrue(3 in Api.me(tino).second)
        Api.leaveGroup(tino, 3)
        assertFalse(3 in Api.me(tino).second)

        Api.joinGroup(me, "Rudo", 2)
        val media = Api.sendGroupImage(me, 2, PNG)
        // An image sent to a group is seen by another member as the media of its only message, and
        // its URL serves the same bytes.
        assertEquals(media, Api.groupMessages(tino, 2, 0).single().media)
        assertTrue(PNG.contentEquals(URL(Api.mediaUrl(media)).readBytes()))
    }
}
