/*
 * Stand-in for the org.webrtc classes that CallActivity calls (io.getstream:stream-webrtc-android stays
 * the app's dependency). Its native media engine can't load on the JVM, so under Robolectric these
 * classes come first on the class path. No audio flows: descriptions and candidates are text built
 * from the call's own tracks, ICE servers and remote description, and callbacks come back on another
 * thread, as the real ones do.
 */
package org.webrtc

import android.content.Context

open class MediaStreamTrack(private val id: String) { fun id() = id }
class AudioTrack(id: String, val source: AudioSource) : MediaStreamTrack(id)
class AudioSource(val constraints: MediaConstraints)
class MediaConstraints
class RtpSender(val track: MediaStreamTrack, val streamIds: List<String>)
class MediaStream
class DataChannel

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor(val context: Context) {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object { @JvmStatic fun builder(context: Context) = Builder(context) }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    private var disposed = false

    fun createAudioSource(constraints: MediaConstraints) = AudioSource(constraints)
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id, source)
    fun createPeerConnection(iceServers: List<PeerConnection.IceServer>, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(iceServers, observer)
    fun dispose() { disposed = true }

    companion object {
        @Volatile private var initialized = false
        /**
         * Only sets a flag, unlike the real initialize, which loads the native WebRTC library.
         */
        @JvmStatic fun initialize(options: InitializationOptions) { initialized = true }
        @JvmStatic fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val iceServers: List<IceServer>, private val observer: Observer) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
    }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""; private var password = ""
            fun setUsername(u: String) = apply { username = u }
            fun setPassword(p: String) = apply { password = p }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object { @JvmStatic fun builder(urls: List<String>) = Builder(urls) }
    }

    private val senders = ArrayList<RtpSender>()
    private val remoteCandidates = ArrayList<IceCandidate>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var closed = false

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) = RtpSender(track, streamIds).also { senders.add(it) }

    /**
     * Constraints are ignored here and in createAnswer, unlike the real methods, which apply them
     * to the description they build.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = later {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("offer")))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = later {
        if (remote?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("no remote offer to answer")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("answer")))
    }

    fun setLocalDescription(observer: SdpObserver, d: SessionDescription) = later {
        local = d
        observer.onSetSuccess()
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        // One host candidate, and one more through each ICE server.
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        iceServers.flatMap { it.urls }.forEachIndexed { i, u ->
            this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:${i + 2} 1 udp 1686052607 127.0.0.1 9 typ srflx via $u"))
        }
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        connectedIfReady()
    }

    fun setRemoteDescription(observer: SdpObserver, d: SessionDescription) = later {
        // Only the leading v=0 is checked, whereas the real method parses the whole description
        // and fails on malformed lines.
        if (!d.description.startsWith("v=0")) { observer.onSetFailure("not an SDP description"); return@later }
        remote = d
        observer.onSetSuccess()
        connectedIfReady()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remote == null || closed) return false
        remoteCandidates.add(candidate); return true
    }

    fun dispose() { closed = true; senders.clear() }

    private fun connectedIfReady() {
        // CONNECTED is reported once both descriptions are set, with no connectivity checks and no
        // use of remote candidates, and onSignalingChange is never called; real connections change
        // signaling state on each description and connect only after ICE checks succeed.
        if (local != null && remote != null) observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    private fun sdp(kind: String) = buildString {
        append("v=0\r\no=- ${System.identityHashCode(this@PeerConnection)} 1 IN IP4 127.0.0.1\r\ns=$kind\r\nt=0 0\r\n")
        for (s in senders) append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:${s.streamIds.joinToString(",")} ${s.track.id()}\r\n")
        remote?.let { append("a=answering:${it.description.lineSequence().first { l -> l.startsWith("o=") }}\r\n") }
    }

    private fun later(block: () -> Unit) { if (!closed) Thread { synchronized(this) { if (!closed) block() } }.start() }
}
