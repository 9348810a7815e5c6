/*
 * Shows one group's chat, polling the server every 3 seconds while the screen is resumed for
 * messages newer than lastId and appending them. A send runs on a background thread and then
 * starts an extra poll. The member list loads on each resume, and the header button lists members
 * in a dialog that opens a member's profile. Network calls run on plain threads, while msgs and
 * lastId are only changed inside posts to the main handler.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GroupChatActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())
    private val msgs = ArrayList<Msg>()
    private lateinit var adapter: MessageAdapter
    private lateinit var recycler: RecyclerView
    private var groupId = 0
    private var groupName = "Group"
    /**
     * Highest server id appended so far; it is sent as the cursor so the server returns only newer
     * messages, starting from 0.
     */
    private var lastId = 0L
    /**
     * poll() checks this flag before each round; onPause clears it and drops pending callbacks,
     * which ends the 3 s chain.
     */
    private var polling = false
    private var members: List<Member> = emptyList()

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Unregistered users leave at once, before any layout or polling is set up.
        if (!Store.isRegistered(this)) { finish(); return }
        setContentView(R.layout.activity_conversation)
        groupId = intent.getIntExtra("groupId", 0)
        groupName = intent.getStringExtra("groupName") ?: "Group"

        findViewById<TextView>(R.id.title).text = groupName
        findViewById<TextView>(R.id.status).text = "tap for members"
        findViewById<TextView>(R.id.avatarInitial).text = "👥"

        recycler = findViewById(R.id.recycler)
        // The adapter shares msgs, so add() only has to notify it of each insert.
        adapter = MessageAdapter(msgs, true)
        // stackFromEnd keeps a short chat anchored to the bottom, next to the input.
        recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recycler.adapter = adapter

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener { finish() }

        val input = findViewById<EditText>(R.id.input)
        findViewById<ImageButton>(R.id.sendBtn).setOnClickListener {
            val t = input.text.toString().trim()
            if (t.isNotEmpty()) { input.setText(""); send(t) }
        }
        // The shared conversation layout's call button is reused here as the members button.
        val info = findViewById<ImageButton>(R.id.callBtn)
        info.visibility = View.VISIBLE
        info.setImageResource(R.drawable.ic_tab_groups)
        info.setOnClickListener { showMembers() }
    }

    override fun onResume() {
        // polling must be true before poll() runs, since poll() returns at once when the flag is
        // false.
        super.onResume(); polling = true; poll(); loadMembers()
    }

    override fun onPause() { super.onPause(); polling = false; main.removeCallbacksAndMessages(null) }

    private fun send(text: String) {
        Thread {
            // The server's id is 0 when it refused the message.
            val id = try { Api.sendGroup(Store.phone(this), Store.name(this), groupId, text) } catch (_: Exception) { 0L }
            // This fetches at once instead of waiting up to 3 s. It runs even when the send failed.
            main.post { if (id == 0L) Toast.makeText(this, "Couldn't send", Toast.LENGTH_SHORT).show(); pollOnce() }
        }.start()
    }

    private fun poll() {
        if (!polling) return
        pollOnce()
        // Each round schedules the next one 3000 ms later, so the loop only stops through the flag
        // or through removeCallbacksAndMessages.
        main.postDelayed({ poll() }, 3000)
    }

    private fun pollOnce() {
        Thread {
            try {
                val list = Api.groupMessages(Store.phone(this), groupId, lastId)
                if (list.isNotEmpty()) main.post {
                    // Overlapping fetches can return the same message; if the timed poll and a
                    // send's pollOnce both return id 5, the second pass sees lastId 5 and skips
                    // it. Within one list, ids must come in ascending order, since a lower id
                    // after a higher one is dropped.
                    for (m in list) if (m.serverId > lastId) { lastId = m.serverId; add(m) }
                }
            } catch (_: Exception) {}
        }.start()
    }

    private fun loadMembers() {
        // On failure the previous member list stays in place.
        Thread { try { members = Api.groupMembers(groupId) } catch (_: Exception) {} }.start()
    }

    private fun showMembers() {
        // The list is empty until loadMembers finishes, and stays empty if it failed.
        if (members.isEmpty()) { Toast.makeText(this, "No members yet", Toast.LENGTH_SHORT).show(); return }
        // A member with age "25" is shown as "Ann · 25", and a blank age shows the name alone.
        val labels = members.map { it.name + if (it.age.isNotBlank()) " · ${it.age}" else "" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("$groupName · members")
            .setItems(labels) { _, i ->
                val m = members[i]
                startActivity(Intent(this, MemberProfileActivity::class.java)
                    .putExtra("jid", m.jid).putExtra("name", m.name).putExtra("gender", m.gender)
                    .putExtra("age", m.age).putExtra("bio", m.bio).putExtra("photo", m.photo))
            }
            .setNegativeButton("Close", null)
            .show()
    }

    private fun add(m: Msg) {
        msgs.add(m); adapter.notifyItemInserted(msgs.size - 1)
        // Scrolls to the newest message after each append.
        if (msgs.isNotEmpty()) recycler.scrollToPosition(msgs.size - 1)
    }
}
