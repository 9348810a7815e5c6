/*
 * Shows a single chat screen, either a conversation with Tete Kelly ("ai") or a direct chat
 * ("dm"), chosen by the "type" intent extra. The msgs list is shared with MessageAdapter, and
 * every insertion goes through add, which notifies the adapter and scrolls to the bottom. In ai
 * mode, texts and images go to Api on background threads. Replies are posted back through the main
 * handler and appended, and the whole list is saved to Store after each change. In dm mode, sends
 * go to the server, and messages only appear once the poll returns them; the poll runs every 3
 * seconds while resumed and is tracked by lastId.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ConversationActivity : Activity() {

    private lateinit var adapter: MessageAdapter
    /**
     * This is the same list the adapter renders, so it is only changed on the main thread, with a
     * notify call after each change.
     */
    private val msgs = ArrayList<Msg>()
    private lateinit var recycler: RecyclerView
    private lateinit var input: EditText
    private lateinit var status: TextView
    /**
     * Background threads post UI updates here, and pollDm reschedules itself through it, so
     * clearing it in onPause also ends the poll loop.
     */
    private val main = Handler(Looper.getMainLooper())

    private var mode = "ai"
    private var peer = ""
    private var peerName = "Tete Kelly"
    /**
     * Highest server id added so far. It is sent as the poll cursor and used to skip messages
     * already shown.
     */
    private var lastId: Long = 0L
    /**
     * Gates pollDm's rescheduling. It is set only in dm mode, from onResume until onPause.
     */
    private var polling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unregistered users are redirected before the layout is set, and the return keeps the
        // rest of setup from running.
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_conversation)

        mode = intent.getStringExtra("type") ?: "ai"
        peer = intent.getStringExtra("peer") ?: ""
        // A "title" extra wins; otherwise the default depends on the mode.
        peerName = intent.getStringExtra("title") ?: if (mode == "ai") "Tete Kelly" else "Chat"

        findViewById<TextView>(R.id.title).text = peerName
        status = findViewById(R.id.status)
        input = findViewById(R.id.input)
        recycler = findViewById(R.id.recycler)
        adapter = MessageAdapter(msgs, isAi = (mode == "ai"))
        // stackFromEnd keeps a short conversation anchored to the bottom, as chats usually are.
        recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recycler.adapter = adapter

        // avatar initial
        findViewById<TextView>(R.id.avatarInitial).text =
            if (mode == "ai") "TK" else peerName.firstOrNull()?.toString()?.uppercase() ?: "?"

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.attachBtn).setOnClickListener { pickImage() }
        findViewById<ImageButton>(R.id.sendBtn).setOnClickListener {
            val t = input.text.toString().trim()
            // Input that is empty after trimming is ignored, and the field is cleared before the
            // send starts.
            if (t.isNotEmpty()) { input.setText(""); send(t) }
        }
        // Calling button: only for direct chats. Tete Kelly is text-only.
        val callBtn = findViewById<ImageButton>(R.id.callBtn)
        // Only dm mode shows and wires the call button; other modes leave the layout's own
        // visibility.
        if (mode == "dm") {
            callBtn.visibility = View.VISIBLE
            callBtn.setOnClickListener {
                startActivity(Intent(this, CallActivity::class.java)
                    .putExtra("peer", peer).putExtra("peerName", peerName)
                    .putExtra("incoming", false))
            }
        }

        if (mode == "ai") {
            // Only ai history is stored locally. A dm chat starts empty and fills from polls that
            // begin at lastId 0.
            msgs.addAll(Store.loadAiHistory(this)); adapter.notifyDataSetChanged(); scrollEnd()
        }
    }

    /**
     * Each resume restarts the poll chain, and the first poll runs immediately.
     */
    override fun onResume() { super.onResume(); if (mode == "dm") { polling = true; pollDm() } }
    override fun onPause() { super.onPause(); polling = false; main.removeCallbacksAndMessages(null) }

    companion object { private const val REQ_IMAGE = 1001 }

    // --- image sharing -------------------------------------------------------

    private fun pickImage() {
        val pick = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
        }
        @Suppress("DEPRECATION")
        startActivityForResult(pick, REQ_IMAGE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (requestCode == REQ_IMAGE && resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            try {
                // The whole image is read into memory. A null stream returns silently, while a
                // read error shows a toast.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
                sendImage(bytes, uri.toString())
            } catch (e: Exception) { toast("Couldn't read image") }
        }
    }

    /** Instantly show the image bubble from its local URI, then send in background. */
    private fun sendImage(bytes: ByteArray, localUri: String) {
        if (mode == "ai") sendAiImage(bytes, localUri) else sendDmImage(bytes, localUri)
    }

    private fun sendAiImage(bytes: ByteArray, localUri: String) {
        // An own bubble with empty text and the local URI as media, so the picture shows before
        // any upload.
        add(Msg("", true, media = localUri))   // show immediately, no text
        persistAi()
        setTyping(true)
        val name = Store.name(this)
        val phone = Store.phone(this)
        Thread {
            try {
                val replies = Api.uploadProof(name, phone, bytes)
                main.post {
                    setTyping(false)
                    for (r in replies) add(Msg(r, false))
                    persistAi()
                }
            } catch (e: Exception) {
                main.post {
                    setTyping(false)
                    add(Msg("Couldn't send image. Try again.", false))
                    persistAi()
                }
            }
        }.start()
    }

    private fun sendDmImage(bytes: ByteArray, localUri: String) {
        val local = Msg("", true, media = localUri)
        add(local)   // show immediately
        val phone = Store.phone(this)
        Thread {
            try {
                // A refused image (no package, blocked) comes back with no media path.
                check(Api.sendDmImage(phone, peer, bytes).isNotEmpty())
                // The poll brings the sent image with its server id, in place of the local bubble.
                main.post { msgs.indexOf(local).takeIf { it >= 0 }?.let { msgs.removeAt(it); adapter.notifyItemRemoved(it) }; pollDmOnce() }
            } catch (e: Exception) {
                main.post { toast("Couldn't send image") }
            }
        }.start()
    }

    // --- text sending --------------------------------------------------------

    private fun send(text: String) {
        if (mode == "ai") sendAi(text) else sendDm(text)
    }

    private fun sendAi(text: String) {
        add(Msg(text, true)); persistAi(); setTyping(true)
        Thread {
            try {
                val replies = Api.chat(Store.name(this), Store.phone(this), text)
                main.post {
                    setTyping(false)
                    for (r in replies) add(Msg(r, false))
                    persistAi()
                }
            } catch (e: Exception) {
                main.post {
                    setTyping(false)
                    // The failure text is added as an assistant bubble and saved into history like
                    // a real reply.
                    add(Msg("⚠️ Couldn't reach Tete Kelly. Try again.", false)); persistAi()
                }
            }
        }.start()
    }

    private fun sendDm(text: String) {
        Thread {
            // The result destructures in the order ok, needsPackage, message. The sent text is
            // never added locally; it only appears when a poll returns it.
            val (ok, needsPackage, msg) = Api.sendDm(Store.phone(this), Store.name(this), peer, text)
            main.post {
                // A successful send polls at once instead of waiting up to 3 seconds for the
                // timer.
                if (ok) pollDmOnce()
                else if (needsPackage) showPayToConnect(msg)
                else toast("Couldn't send")
            }
        }.start()
    }

    private fun showPayToConnect(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Connect with $peerName")
            .setMessage(message.ifBlank {
                "You need an active package to chat privately. Chat with Tete Kelly to unlock."
            })
            .setPositiveButton("Chat with Tete Kelly") { _, _ ->
                startActivity(Intent(this, ConversationActivity::class.java)
                    .putExtra("type", "ai").putExtra("title", "Tete Kelly"))
            }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun pollDm() {
        // Once onPause clears polling, this returns without rescheduling, so the chain stops.
        if (!polling) return
        pollDmOnce()
        // Each call schedules the next one 3000 ms later, so at most one timer is pending.
        main.postDelayed({ pollDm() }, 3000)   // refresh every 3s
    }

    private fun pollDmOnce() {
        Thread {
            try {
                val newer = Api.dmMessages(Store.phone(this), peer, lastId)
                // An empty result never touches the main thread.
                if (newer.isNotEmpty()) main.post {
                    // Only ids above lastId are added, so overlapping polls from the timer and
                    // after a send cannot duplicate messages. For example, with lastId 5 and a
                    // result of 4, 6, 7, only 6 and 7 are added, and lastId ends at 7.
                    for (m in newer) if (m.serverId > lastId) { lastId = m.serverId; add(m) }
                }
            } catch (e: Exception) {}
        }.start()
    }

    /**
     * The new item's position is msgs.size - 1, since it is always appended at the end.
     */
    private fun add(m: Msg) { msgs.add(m); adapter.notifyItemInserted(msgs.size - 1); scrollEnd() }
    private fun setTyping(on: Boolean) { status.text = if (on) "typing…" else "online" }
    private fun scrollEnd() { if (msgs.isNotEmpty()) recycler.scrollToPosition(msgs.size - 1) }
    /**
     * Does nothing in dm mode; in ai mode it saves the full list each time.
     */
    private fun persistAi() { if (mode == "ai") Store.saveAiHistory(this, msgs) }
    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_SHORT).show()
}
