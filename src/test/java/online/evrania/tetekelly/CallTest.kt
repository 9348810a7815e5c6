/*
 * Robolectric tests of calling through CallActivity, CallSignal and the call notification. A peer
 * helper sends signal messages to the user and waits for the ones sent back, so each test checks
 * both the screen and what reached the other side: outgoing offer, answer and hangup, answering
 * and declining from notification 888, a withdrawn call, an offline callee and a caller refused as
 * busy.
 */
package online.evrania.tetekelly

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallTest : AppTest() {

    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Tino calls the registered user, whose phone rings with notification 888. */
    private fun ringing(): Triple<String, Peer, Notification> {
        // The user is online and the caller is a second member whose offer makes the phone ring.
        val me = online("Rudo")
        val tino = Peer(this, member("Tino"))
        tino.send(JSONObject().put("type", "call").put("to", me).put("fromName", "Tino")
            .put("offer", "v=0\r\no=- 5 1 IN IP4 127.0.0.1\r\ns=offer\r\n"))
        waitUntil { shadowOf(nm).getNotification(888) != null }
        val n = shadowOf(nm).getNotification(888)
        assertEquals("Tino is calling you...", n.extras.getString(Notification.EXTRA_TEXT))
        return Triple(me, tino, n)
    }

    /**
     * setup drives the activity through creation and resume, so the offer is sent right away.
     */
    private fun outgoing(peer: String, name: String) = Robolectric.buildActivity(CallActivity::class.java,
        Intent(app, CallActivity::class.java).putExtra("peer", peer).putExtra("peerName", name).putExtra("incoming", false))
        .setup()

    @Test fun outgoingCallIsOfferedAnsweredAndHungUp() {
        val me = online("Rudo")
        val tino = Peer(this, member("Tino"))
        val call = outgoing(tino.phone, "Tino").get()
        val status = call.findViewById<TextView>(R.id.callStatus)
        assertEquals("Calling…", status.text.toString())

        // The offer names the caller, carries the audio track and is followed by the caller's ICE
        // candidates.
        val offer = tino.next("call")
        assertEquals(me to "Rudo", offer.getString("from") to offer.getString("fromName"))
        assertTrue(offer.getString("offer").contains("a=msid:tk tk-audio"))
        assertEquals(me, tino.next("ice").getString("from"))

        // The answer reaches onSignal, which applies it and shows Connected.
        tino.send(JSONObject().put("type", "answer").put("to", me).put("answer", "v=0\r\no=- 9 1 IN IP4 127.0.0.1\r\n"))
        waitUntil { status.text == "Connected" }
        call.findViewById<TextView>(R.id.hangupBtn).performClick()
        assertEquals(me, tino.next("hangup").getString("from"))
        assertEquals("Call ended", status.text.toString())
        // Hanging up cleared the screen's listener from CallSignal.
        assertNull(CallSignal.activeCall)
    }

    @Test fun incomingCallIsAnsweredFromTheNotification() {
        val (me, tino, n) = ringing()
        // The Answer action starts the call screen with auto_answer, so building it answers
        // without a tap.
        val answer = n.actions.first { it.title == "Answer" }.actionIntent
        answer.send()
        val intent = nextStarted()
        assertTrue(intent.getBooleanExtra("auto_answer", false))
        val call = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
        // Opening the call screen cancels the ringing notification.
        assertNull(shadowOf(nm).getNotification(888))

        val reply = tino.next("answer")
        assertEquals(me, reply.getString("from"))
        assertTrue(reply.getString("answer").contains("a=answering:o=- 5 1"))
        val status = call.findViewById<TextView>(R.id.callStatus)
        waitUntil { status.text == "Connected" }
        tino.send(JSONObject().put("type", "hangup").put("to", me))
        waitUntil { status.text == "Call ended" }
    }

    @Test fun aWithdrawnCallStopsRinging() {
        val (me, tino, _) = ringing()
        val vibrator = shadowOf(app.getSystemService(android.os.Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        // A hangup while still ringing withdraws the notification and stops the vibration.
        tino.send(JSONObject().put("type", "hangup").put("to", me))
        waitUntil { shadowOf(nm).getNotification(888) == null }
        assertTrue(!vibrator.isVibrating)
    }

    @Test fun anOfflinePeerIsUnavailableAndASecondCallerGetsBusy() {
        val me = online("Rudo")
        // A call to a member who never came online ends as Unavailable, which also frees
        // CallSignal.activeCall for the next call.
        val first = outgoing(member("Farai"), "Farai").get().findViewById<TextView>(R.id.callStatus)
        waitUntil { first.text == "Unavailable" }

        val chipo = Peer(this, member("Chipo"))
        val second = outgoing(chipo.phone, "Chipo")
        chipo.next("call")
        val tino = Peer(this, member("Tino"))
        // While a call screen is active, a second incoming call is rejected as busy and never
        // rings.
        tino.send(JSONObject().put("type", "call").put("to", me).put("fromName", "Tino").put("offer", "v=0\r\n"))
        assertEquals("busy", tino.next("reject").getString("reason"))
        assertNull(shadowOf(nm).getNotification(888))
        // Destroying a call that never ended sends the hangup from onDestroy and clears the
        // listener.
        second.destroy()
        assertEquals(me, chipo.next("hangup").getString("from"))
        assertNull(CallSignal.activeCall)
    }

    @Test fun declineFromTheNotificationRejectsTheCall() {
        val (me, tino, n) = ringing()
        // The Decline action sends a declined reject, cancels the notification and clears the
        // pending offer.
        n.actions.first { it.title == "Decline" }.actionIntent.send()
        val reject = tino.next("reject")
        assertEquals(me to "declined", reject.getString("from") to reject.getString("reason"))
        assertNull(shadowOf(nm).getNotification(888))
        assertNull(CallSignal.pendingOffer)
    }
}
