/*
 * Keeps one signalling WebSocket to the server and routes the JSON messages it receives to
 * incoming-call ringing, system notifications or the listener of the call in progress. ensure
 * opens the socket, onOpen sends a register message, and the server's "registered" reply sets the
 * flag and flushes anything send queued meanwhile. When the live socket fails or closes, drop
 * clears that state and the queue and schedules a single reconnect three seconds later on a
 * background thread. handlePush feeds push-delivered messages into the same ringing and
 * notification code, and notification id 888 is the incoming-call notice that rejects, hangups and
 * the ring timeout cancel.
 */
package online.evrania.tetekelly

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

object CallSignal {
    /**
     * OkHttp pings every 25 seconds; a ping left unanswered fails the socket, which reaches drop
     * through onFailure.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * The live socket, or null while none is open; connect sets it and drop clears it, each under
     * the object's lock.
     */
    private var ws: WebSocket? = null
    private var appCtx: Context? = null
    /**
     * Messages sent before the server confirms registration, guarded by its own lock. They are
     * flushed in order on "registered" and thrown away when the socket drops.
     */
    private val queue = ArrayList<JSONObject>()

    /**
     * connected turns true in onOpen, registered only on the server's reply, and reconnecting
     * keeps at most one reconnect thread waiting.
     */
    @Volatile private var connected = false
    @Volatile private var registered = false
    @Volatile private var reconnecting = false

    /** Listener for signalling messages while a call is in progress. */
    @Volatile var activeCall: ((JSONObject) -> Unit)? = null

    /**
     * Caller id, name and offer of the latest incoming call, written by
     * showIncomingCallNotification for later readers.
     */
    @Volatile var pendingOffer: JSONObject? = null

    private var ringPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    /**
     * Bound to the main looper, so the ring timeout runs on the main thread whichever thread
     * started the ring.
     */
    private val ringHandler = Handler(Looper.getMainLooper())
    private var ringTimeout: Runnable? = null

    /**
     * Only the application context is kept, so a caller's Activity is never held. A socket opens
     * only when none exists and Store reports the user as registered; the object's lock keeps the
     * main thread and the reconnect thread from both opening one.
     */
    @Synchronized fun ensure(ctx: Context) {
        appCtx = ctx.applicationContext
        if (ws == null && Store.isRegistered(ctx)) connect()
    }

    /**
     * Callers hold the object's lock. Without a context from ensure or handlePush it does nothing,
     * and the listener's callbacks run on OkHttp's thread.
     */
    private fun connect() {
        val ctx = appCtx ?: return
        val req = Request.Builder().url(Api.WS).build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected = true
                // Cleared for each new connection so sends queue until this connection is
                // confirmed.
                registered = false
                val reg = JSONObject()
                    .put("type", "register")
                    .put("phone", Store.phone(ctx))
                    .put("key", "YOUR_SIGNAL_KEY")
                webSocket.send(reg.toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that does not parse as a JSON object is ignored.
                val msg = try { JSONObject(text) } catch (e: Exception) { return }
                route(msg)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Failure and normal close both end in drop, which compares the socket so a stale
                // one changes nothing.
                drop(webSocket)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                drop(webSocket)
            }
        })
    }

    @Synchronized private fun drop(sock: WebSocket) {
        // Only the live socket's end counts: a stale one's late callback leaves the new socket be.
        if (ws !== sock) return
        // registered is cleared along with ws so send queues again until the next connection
        // registers.
        connected = false; registered = false; ws = null
        synchronized(queue) { queue.clear() }
        scheduleReconnect()
    }

    /**
     * Called from drop under the object's lock. It gives up if the user is no longer registered,
     * and an interrupted sleep simply reconnects sooner.
     */
    private fun scheduleReconnect() {
        val ctx = appCtx ?: return
        if (reconnecting) return
        if (!Store.isRegistered(ctx)) return
        reconnecting = true
        Thread {
            try { Thread.sleep(3000) } catch (e: InterruptedException) {}
            reconnecting = false
            // Rechecked under the lock because ensure may have opened a socket during the
            // three-second wait.
            synchronized(this) { if (ws == null && Store.isRegistered(ctx)) connect() }
        }.start()
    }

    /** App threads send while the socket's thread registers, flushes or drops: the queue's lock orders them. */
    fun send(obj: JSONObject) { synchronized(queue) {
        // Read once so the null check and the send use the same socket even if drop clears ws in
        // between.
        val sock = ws
        if (connected && registered && sock != null) {
            // A message that fails here is not queued again.
            try { sock.send(obj.toString()) } catch (e: Exception) { }
        } else {
            queue.add(obj)
        }
    } }

    /**
     * Runs under the queue lock that route already holds; reentry is allowed, so clearing and
     * sending finish before any new send is queued or sent.
     */
    private fun flushQueue() { synchronized(queue) {
        val sock = ws ?: return
        if (!connected || !registered) return
        val toSend = ArrayList(queue)
        queue.clear()
        for (obj in toSend) {
            try { sock.send(obj.toString()) } catch (e: Exception) { }
        }
    } }

    /**
     * Dispatches on "type". A message without one yields an empty string and, like any unknown
     * type, goes to the active call's listener if there is one.
     */
    private fun route(msg: JSONObject) {
        val ctx = appCtx ?: return
        when (msg.optString("type")) {
            "registered" -> synchronized(queue) { registered = true; flushQueue() }
            "call" -> {
                // While a call is active, a second caller gets a "reject" with reason "busy" and
                // nothing rings.
                if (activeCall != null) {
                    send(JSONObject().put("type", "reject").put("to", msg.optString("from")).put("reason", "busy"))
                    return
                }
                val from = msg.optString("from")
                val fromName = msg.optString("fromName", "Caller")
                val offer = msg.optString("offer")
                showIncomingCallNotification(ctx, from, fromName, offer)
                startRinging(ctx)
            }
            "reject", "hangup", "unavailable" -> {
                // With no call active these end an unanswered ring: the sound stops and
                // notification 888 is removed. During a call the listener handles them instead.
                if (activeCall == null) {
                    stopRinging()
                    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(888)
                } else {
                    activeCall?.invoke(msg)
                }
            }
            "error" -> Unit
            "notify" -> {
                showMessageNotification(ctx, msg)
            }
            "announcement" -> {
                val id = msg.optString("id", "")
                val text = msg.optString("text", "")
                val lastSeen = Store.getLastSeenAnnouncement(ctx)
                // The notice shows only when id and text are both non-empty and the id differs
                // from the stored last-seen one.
                if (id.isNotEmpty() && text.isNotEmpty() && id != lastSeen) {
                    showSystemNotification(ctx, "Announcement 💚", text, false)
                }
            }
            "version_update" -> {
                val requiredVersion = msg.optInt("version", 1)
                val updateUrl = msg.optString("url", "")
                val updateMessage = msg.optString("message", "A new update for Harbor Chat is available.")
                
                // If the installed version cannot be read it counts as 1. Example: a message with
                // version 5 against an installed versionCode of 3 and a non-empty url shows the
                // update notice; version 3 or lower shows nothing.
                val currentVersion = try {
                    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
                } catch (e: Exception) {
                    1
                }
                
                if (requiredVersion > currentVersion && updateUrl.isNotEmpty()) {
                    showSystemNotification(ctx, "Update Available 📲", updateMessage, true, updateUrl)
                }
            }
            else -> activeCall?.invoke(msg)
        }
    }

    /** Handles a message delivered by push rather than over the socket. */
    fun handlePush(ctx: Context, msg: JSONObject) {
        // Stores the context so a socket opened later has one. Unlike route, a pushed call during
        // an active call sends no busy reply; it only skips the ring.
        appCtx = ctx.applicationContext
        when (msg.optString("type")) {
            "call" -> {
                // Calls and unknown types both start CallSignalService.
                CallSignalService.start(ctx)
                if (activeCall == null) {
                    val from = msg.optString("from")
                    val fromName = msg.optString("fromName", "Caller")
                    val offer = msg.optString("offer")
                    showIncomingCallNotification(ctx, from, fromName, offer)
                    startRinging(ctx)
                }
            }
            "notify" -> showMessageNotification(ctx, msg)
            "announcement" -> {
                val text = msg.optString("text", "")
                if (text.isNotEmpty()) {
                    // Pushed announcements skip the last-seen id check that socket ones get.
                    showSystemNotification(ctx, "Announcement 💚", text, false)
                }
            }
            else -> CallSignalService.start(ctx)
        }
    }

    /** Rings from the socket's thread and stops from the main one: one at a time. */
    @Synchronized fun startRinging(ctx: Context) {
        // Ending any earlier ring first leaves at most one player and one vibration running.
        stopRinging()
        // Sound
        try {
            // Falls back to the system default ringtone when none is set; with neither, only
            // vibration runs.
            val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            if (uri != null) {
                // Kept before setup, so stopRinging releases it when setup fails.
                MediaPlayer().also { ringPlayer = it }.apply {
                    setDataSource(ctx, uri)
                    isLooping = true
                    setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                    prepare()
                    start()
                }
            }
        } catch (e: Exception) {}
        
        // Vibration
        try {
            val vib = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // Waveform: 0 ms delay, 800 ms vibrate, 1000 ms pause. Repeat index 0 loops it until
            // cancelled.
            val pattern = longArrayOf(0, 800, 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                vib?.vibrate(pattern, 0)
            }
            vibrator = vib
        } catch (e: Exception) {}

        // Auto-stop ringing after 45 seconds and clear the call notification
        ringTimeout?.let { ringHandler.removeCallbacks(it) }
        ringTimeout = Runnable {
            stopRinging()
            try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(888)
            } catch (e: Exception) {}
        }
        // After 45 s the ring stops and notification 888 goes away, unless stopRinging runs first
        // and removes this callback.
        ringHandler.postDelayed(ringTimeout!!, 45000)
    }

    /**
     * Each step checks for null, so calling it with nothing ringing changes nothing. The player is
     * released whether or not it was playing.
     */
    @Synchronized fun stopRinging() {
        ringTimeout?.let { ringHandler.removeCallbacks(it) }
        ringTimeout = null

        try { 
            ringPlayer?.apply { 
                if (isPlaying) stop()
                release() 
            }
        } catch (e: Exception) {}
        ringPlayer = null
        
        try { vibrator?.cancel() } catch (e: Exception) {}
        vibrator = null
    }

    private fun showIncomingCallNotification(context: Context, peerJid: String, peerName: String, offerSdp: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // The channel has no sound because the MediaPlayer rings. Creating a channel that already
        // exists does not change its importance or sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "incoming_calls", "Incoming Calls", NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Incoming voice call alerts"
                setSound(null, null)
                enableVibration(true)
            }
            nm.createNotificationChannel(channel)
        }

        // Full screen intent for showing the call activity
        val intent = Intent(context, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("peer", peerJid)
            putExtra("peerName", peerName)
            putExtra("incoming", true)
        }
        // Saved so whoever handles the call can read the offer without it travelling in the
        // Intent.
        pendingOffer = JSONObject().put("from", peerJid).put("fromName", peerName).put("offer", offerSdp)

        // CallActivity intents that differ only in extras count as the same PendingIntent, so
        // request codes 2001 and 2003 keep the full-screen and answer intents from overwriting
        // each other.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context, 2001, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val declineIntent = Intent(context, CallActionReceiver::class.java).apply {
            action = "DECLINE_CALL"
            putExtra("peer", peerJid)
        }
        val declinePendingIntent = PendingIntent.getBroadcast(context, 2002, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val answerIntent = Intent(context, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("peer", peerJid)
            putExtra("peerName", peerName)
            putExtra("incoming", true)
            putExtra("auto_answer", true)
        }
        val answerPendingIntent = PendingIntent.getActivity(context, 2003, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, "incoming_calls")
        else
            Notification.Builder(context)

        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Incoming Call")
            .setContentText("$peerName is calling you...")
            .setPriority(Notification.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_CALL)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setAutoCancel(true)
            .setOngoing(true)

        @Suppress("DEPRECATION")
        builder.addAction(Notification.Action.Builder(null, "Decline", declinePendingIntent).build())
        @Suppress("DEPRECATION")
        builder.addAction(Notification.Action.Builder(null, "Answer", answerPendingIntent).build())
        
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)

        // A fixed id means a newer incoming call replaces the previous call notice.
        nm.notify(888, builder.build())
    }

    /**
     * An update uses request code 1001 and notification id 999, so a newer update notice replaces
     * the older one. Announcements take both from the clock modulo 100000 (millis 123456789 gives
     * 56789), so each usually gets its own entry.
     */
    private fun showSystemNotification(context: Context, title: String, message: String, isUpdate: Boolean, url: String? = null) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "app_updates_v2", "App Updates & Announcements", NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for app updates and general announcements"
                enableVibration(true)
            }
            nm.createNotificationChannel(channel)
        }

        val intent = Intent(context, ChatsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The update extras are attached only when a non-blank url came with the message.
            if (isUpdate && !url.isNullOrBlank()) {
                putExtra("trigger_update", true)
                putExtra("update_url", url)
            }
        }
        val pi = PendingIntent.getActivity(context, if (isUpdate) 1001 else (System.currentTimeMillis() % 100000).toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, "app_updates_v2")
        else
            Notification.Builder(context)

        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setStyle(Notification.BigTextStyle().bigText(message))

        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        builder.setPriority(Notification.PRIORITY_HIGH)
        builder.setDefaults(Notification.DEFAULT_ALL)
        nm.notify(if (isUpdate) 999 else (System.currentTimeMillis() % 100000).toInt(), builder.build())
    }

    private fun showMessageNotification(context: Context, msg: JSONObject) {
        val kind = msg.optString("kind", "system")
        val title = msg.optString("title", "Harbor Chat")
        // The body falls back to "text", then to a default string.
        val body = msg.optString("body", msg.optString("text", "New notification"))
        
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "messages_v2", "Messages", NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "New chat and group message alerts"
                enableVibration(true)
            }
            nm.createNotificationChannel(channel)
        }

        val intent: Intent
        // kind picks the screen that opens: "dm" opens the conversation with peer, "group" opens
        // the group chat, and any other value opens the chat list.
        if (kind == "dm") {
            intent = Intent(context, ConversationActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("type", "dm")
                putExtra("peer", msg.optString("peer"))
                putExtra("title", title)
            }
        } else if (kind == "group") {
            intent = Intent(context, GroupChatActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // A missing groupId arrives as 0.
                putExtra("groupId", msg.optInt("groupId", 0))
                putExtra("groupName", title)
            }
        } else {
            intent = Intent(context, ChatsActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }

        // Example: id 1234567 gives 34567. Without an id the current time is used, and the same
        // number serves as request code and notification id, so a repeated id replaces the earlier
        // notification.
        val nid = (msg.optLong("id", System.currentTimeMillis()) % 100000).toInt()
        val pi = PendingIntent.getActivity(context, nid, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, "messages_v2")
        else
            Notification.Builder(context)

        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setStyle(Notification.BigTextStyle().bigText(body))

        // Private visibility keeps the message body off a secure lock screen.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE)
        builder.setPriority(Notification.PRIORITY_HIGH)
        builder.setCategory(Notification.CATEGORY_MESSAGE)
        builder.setDefaults(Notification.DEFAULT_ALL)
        
        nm.notify(nid, builder.build())
    }
}
