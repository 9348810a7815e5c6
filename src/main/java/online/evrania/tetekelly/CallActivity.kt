/*
 * Runs one voice call on a WebRTC peer connection, trading call, answer, ice, hangup and reject
 * messages through CallSignal. onCreate installs a listener as CallSignal.activeCall, which hands
 * every message to onSignal on the main thread. setup builds the connection; an outgoing call then
 * sends an offer, while an incoming one waits for answer to consume CallSignal.pendingOffer. The
 * ended flag lets end run once, and onDestroy sends a hangup only when no end happened before.
 */
package online.evrania.tetekelly

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Voice call over WebRTC, signalled through CallSignal: outgoing, or incoming from the notification. */
class CallActivity : Activity() {

    /**
     * Signal messages and SDP results are posted here, so status text, pc and ended are only
     * changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The other party's id from the peer extra, empty when missing; it addresses every sent
     * message and filters incoming ones in onSignal.
     */
    private var peer = ""
    private lateinit var status: TextView
    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    /**
     * Set once by end; after that, signals, late SDP results and a late setup are ignored, and
     * onDestroy sends no second hangup.
     */
    private var ended = false
    /**
     * Kept as one instance so release can check by identity whether CallSignal.activeCall still
     * belongs to this screen.
     */
    private val listener: (JSONObject) -> Unit = { msg -> main.post { onSignal(msg) } }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setContentView(R.layout.activity_call)
        peer = intent.getStringExtra("peer") ?: ""
        findViewById<TextView>(R.id.peerName).text = intent.getStringExtra("peerName") ?: "Caller"
        status = findViewById(R.id.callStatus)
        CallSignal.ensure(this)
        CallSignal.activeCall = listener
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 43)
        }
        findViewById<Button>(R.id.hangupBtn).setOnClickListener {
            // The peer is told first; end then sets ended, so onDestroy does not send the hangup
            // again.
            CallSignal.send(JSONObject().put("type", "hangup").put("to", peer)); end("Call ended")
        }
        if (intent.getBooleanExtra("incoming", false)) {
            // The call screen takes over from the notification, so ringing stops and notification
            // 888 is cancelled.
            CallSignal.stopRinging()
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(888)
            val answerBtn = findViewById<Button>(R.id.answerBtn)
            val declineBtn = findViewById<Button>(R.id.declineBtn)
            answerBtn.visibility = View.VISIBLE; declineBtn.visibility = View.VISIBLE
            status.text = "Incoming call…"
            answerBtn.setOnClickListener { answer() }
            declineBtn.setOnClickListener {
                CallSignal.pendingOffer = null
                CallSignal.send(JSONObject().put("type", "reject").put("to", peer).put("reason", "declined"))
                end("Declined")
            }
            // With auto_answer set, as the notification's Answer action does, the call is answered
            // without a tap.
            if (intent.getBooleanExtra("auto_answer", false)) answer()
        } else {
            status.text = "Calling…"
            // The offer is sent before it becomes the local description; setting it starts ICE
            // gathering, so the observer's ice messages follow the call message.
            setup { p ->
                p.createOffer(sdpObserver { d ->
                    CallSignal.send(JSONObject().put("type", "call").put("to", peer)
                        .put("fromName", Store.name(this)).put("offer", d.description))
                    p.setLocalDescription(sdpObserver(), d)
                }, MediaConstraints())
            }
        }
    }

    /** Leaving the screen ends the call for the peer too. */
    override fun onDestroy() {
        if (!ended) CallSignal.send(JSONObject().put("type", "hangup").put("to", peer))
        release(); super.onDestroy()
    }

    private fun answer() {
        findViewById<View>(R.id.answerBtn).visibility = View.GONE
        findViewById<View>(R.id.declineBtn).visibility = View.GONE
        status.text = "Connecting…"
        // With no pending offer the SDP text is empty; the offer is cleared so it is used only
        // once.
        val offer = CallSignal.pendingOffer?.optString("offer").orEmpty()
        CallSignal.pendingOffer = null
        setup { p ->
            p.setRemoteDescription(sdpObserver(), SessionDescription(SessionDescription.Type.OFFER, offer))
            p.createAnswer(sdpObserver { d ->
                CallSignal.send(JSONObject().put("type", "answer").put("to", peer).put("answer", d.description))
                p.setLocalDescription(sdpObserver(), d)
                status.text = "Connected"
            }, MediaConstraints())
        }
    }

    /** ICE servers are fetched off the main thread; the peer connection is built on it. */
    private fun setup(then: (PeerConnection) -> Unit) {
        Thread {
            // Any failure fetching servers gives an empty list, and the connection is still built,
            // just without ICE servers.
            val servers = try { Api.iceServers() } catch (e: Exception) { JSONArray() }
            val ice = (0 until servers.length()).map {
                val o = servers.getJSONObject(it)
                // urls may be an array or one string: {"urls":"stun:a"} has no array, so it
                // becomes listOf("stun:a"); a missing username or credential becomes empty text.
                val urls = o.optJSONArray("urls")?.let { a -> (0 until a.length()).map { i -> a.getString(i) } }
                    ?: listOf(o.optString("urls"))
                PeerConnection.IceServer.builder(urls).setUsername(o.optString("username"))
                    .setPassword(o.optString("credential")).createIceServer()
            }
            main.post {
                // A call that ended during the fetch builds nothing, so no factory is created
                // after release has run.
                if (ended) return@post
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions())
                val f = PeerConnectionFactory.builder().createPeerConnectionFactory()
                factory = f
                // A null connection ends the call as failed; end returns Unit, which return@post
                // passes on.
                val p = f.createPeerConnection(ice, observer) ?: return@post end("Call failed")
                // The single audio track has id tk-audio in stream tk, which appears in the offer
                // as a=msid:tk tk-audio.
                p.addTrack(f.createAudioTrack("tk-audio", f.createAudioSource(MediaConstraints())), listOf("tk"))
                // Until pc is set, answer and ice messages reaching onSignal find no connection
                // and have no effect.
                pc = p
                then(p)
            }
        }.start()
    }

    private fun onSignal(msg: JSONObject) {
        // Messages after the end, or from anyone but this call's peer, are ignored.
        if (ended || msg.optString("from") != peer) return
        // A missing sdpMLineIndex reads as 0; a reject shows Busy only for reason busy and
        // Declined for any other.
        when (msg.optString("type")) {
            "answer" -> {
                pc?.setRemoteDescription(sdpObserver(),
                    SessionDescription(SessionDescription.Type.ANSWER, msg.optString("answer")))
                status.text = "Connected"
            }
            "ice" -> pc?.addIceCandidate(IceCandidate(msg.optString("sdpMid"), msg.optInt("sdpMLineIndex"),
                msg.optString("candidate")))
            "hangup" -> end("Call ended")
            "reject" -> end(if (msg.optString("reason") == "busy") "Busy" else "Declined")
            "unavailable" -> end("Unavailable")
        }
    }

    private fun end(reason: String) {
        if (ended) return
        ended = true
        status.text = reason
        release()
        // Resources are freed at once, but the reason stays on screen for 1500 ms before the
        // activity finishes.
        main.postDelayed({ finish() }, 1500)
    }

    private fun release() {
        // Cleared only if no other screen has installed its own listener since.
        if (CallSignal.activeCall === listener) CallSignal.activeCall = null
        pc?.dispose(); pc = null
        factory?.dispose(); factory = null
    }

    /**
     * Created descriptions reach onCreated on the main thread unless the call has ended; any
     * create or set failure ends the call as failed.
     */
    private fun sdpObserver(onCreated: (SessionDescription) -> Unit = {}) = object : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) { main.post { if (!ended) onCreated(d) } }
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String?) { main.post { end("Call failed") } }
        override fun onSetFailure(e: String?) { main.post { end("Call failed") } }
    }

    private val observer = object : PeerConnection.Observer {
        // Runs on a WebRTC callback thread and sends each local candidate at once, with the three
        // fields that onSignal reads back.
        override fun onIceCandidate(c: IceCandidate) {
            CallSignal.send(JSONObject().put("type", "ice").put("to", peer).put("candidate", c.sdp)
                .put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }
}
