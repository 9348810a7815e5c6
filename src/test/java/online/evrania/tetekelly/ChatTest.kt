/*
 * Robolectric tests of ConversationActivity in assistant and direct-message mode, typing into the
 * input and reading the visible bubbles. They cover persisted assistant history, a payment proof
 * image, the package prompt for unpaid senders, polling of incoming messages, refusal after a
 * block, and image bubbles, down to MessageAdapter keeping a picked image when a reused row's
 * earlier download completes.
 */
package online.evrania.tetekelly

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {

    /**
     * type is ai or dm; peer and title are passed as extras, and setup brings the screen to
     * resume.
     */
    private fun chat(type: String, peer: String? = null, title: String = "Tete Kelly") =
        Robolectric.buildActivity(ConversationActivity::class.java, Intent(app, ConversationActivity::class.java)
            .putExtra("type", type).putExtra("peer", peer).putExtra("title", title)).setup().get()

    /**
     * Puts the text in the input and taps send as a user would.
     */
    private fun type(a: ConversationActivity, text: String) {
        a.findViewById<EditText>(R.id.input).setText(text)
        a.findViewById<View>(R.id.sendBtn).performClick()
    }

    @Test fun teteKellyRepliesAndTheHistorySurvivesReopening() {
        val me = member("Rudo", login = true)
        val first = chat("ai")
        type(first, "Ndiri kutsvaga shamwari")
        // The reply quotes the user's name and message.
        waitUntil { "Ndanzwa, Rudo: \"Ndiri kutsvaga shamwari\"." in bubbles(first) }
        // Whitespace-only input is not sent, so the server history stays at three entries.
        type(first, "   ")
        assertEquals(3, Api.aiHistory(me).size)

        // A fresh screen shows the same bubbles, so the conversation is read back rather than kept
        // in the first screen.
        val again = chat("ai")
        assertEquals(bubbles(first), bubbles(again))
        assertTrue("Ndiri kutsvaga shamwari" in bubbles(again))
    }

    @Test fun paymentProofReachesTheServerAndLeavesTheSenderUnpaid() {
        val me = member("Rudo", login = true)
        val tino = member("Tino")
        val screen = chat("ai")
        screen.findViewById<View>(R.id.attachBtn).performClick()
        pickImage(screen, Uri.parse("content://online.evrania.tetekelly.test/picked/3"))
        // The picked image shows in the first row before the server replies.
        assertEquals(View.VISIBLE, rows(screen.findViewById(R.id.recycler))[0].findViewById<ImageView>(R.id.msgImage).visibility)
        // The reply states the size of the image bytes it received.
        waitUntil { bubbles(screen).any { it.startsWith("Thank you Rudo, I got your proof (${PNG.size} bytes)") } }
        assertTrue(Api.aiHistory(me).first().fromMe)
        assertTrue(Api.sendDm(me, "Rudo", tino, "Mhoro").second)
    }

    @Test fun directMessagesNeedAPackageThenFlowBothWays() {
        val me = member("Rudo", login = true)
        val tino = member("Tino")
        val screen = chat("dm", tino, "Tino")
        type(screen, "Mhoro Tino")
        // An unpaid sender gets the connect dialog and no bubble is added.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Connect with Tino", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(bubbles(screen).isEmpty())

        server.markPaid(me)
        type(screen, "Mhoro Tino")
        waitUntil { "Mhoro Tino" in bubbles(screen) }
        server.markPaid(tino)
        Api.sendDm(tino, "Tino", me, "Makadini Rudo")
        // Incoming messages arrive by polling, so this wait uses a longer step.
        waitUntil(step = Duration.ofSeconds(3)) { "Makadini Rudo" in bubbles(screen) }
        // The sent message appears once, not again when polling brings it back.
        assertEquals(1, bubbles(screen).count { it == "Mhoro Tino" })

        // After the peer blocks the user, sending fails with a toast.
        Api.block(tino, me)
        type(screen, "Uripo?")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Couldn't send" }
    }

    @Test fun imageInADirectMessageShowsAtOnceAndReachesThePeer() {
        val me = member("Rudo", login = true)
        val tino = member("Tino")
        val screen = chat("dm", tino, "Tino")
        screen.findViewById<View>(R.id.attachBtn).performClick()
        pickImage(screen, Uri.parse("content://online.evrania.tetekelly.test/picked/4"))
        // An image from an unpaid sender fails with its own toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Couldn't send image" }

        server.markPaid(me)
        screen.findViewById<View>(R.id.attachBtn).performClick()
        pickImage(screen, Uri.parse("content://online.evrania.tetekelly.test/picked/5"))
        val images = { rows(screen.findViewById(R.id.recycler)).count { it.findViewById<ImageView>(R.id.msgImage).visibility == View.VISIBLE } }
        // The failed image row stays, so the second pick makes two image rows.
        assertEquals(2, images())
        waitUntil { Api.dmMessages(tino, me, 0).any { !it.fromMe && it.media != null } }
        type(screen, "Waiona?")
        waitUntil { "Waiona?" in bubbles(screen) }
        // A text message adds no image row.
        assertEquals(2, images())

        // A bubble reused for a picked image while its earlier download still runs keeps the picked one.
        val local = Uri.parse("content://online.evrania.tetekelly.test/picked/6")
        shadowOf(app.contentResolver).registerInputStream(local, java.io.ByteArrayInputStream(PNG))
        val sent = Msg("", true, media = Api.sendDmImage(me, tino, PNG))
        val adapter = MessageAdapter(listOf(sent, Msg("", true, media = local.toString())))
        val holder = adapter.createViewHolder(android.widget.FrameLayout(app), 1)
        // The same holder is bound first to the server image, starting its download, then to the
        // local picked image.
        adapter.bindViewHolder(holder, 0); adapter.bindViewHolder(holder, 1)
        val picked = holder.image.drawable
        // Waits and drains the main looper so a late download result would already have been
        // applied.
        Thread.sleep(500); shadowOf(android.os.Looper.getMainLooper()).idle()
        assertSame(picked, holder.image.drawable)
    }
}
