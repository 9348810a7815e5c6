/*
 * Shows the user's matches in a two-column grid and opens a direct-message conversation when a
 * card is tapped. Users who are not registered are sent to onboarding instead. load() fetches the
 * list on a background thread and then refills the members list on the main thread. The adapter
 * holds that same list instance, so refilling it in place is how new data reaches the grid.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Matches screen: every mutual match, tap to open a DM chat. */
class MatchesActivity : Activity() {
    /**
     * Shared with the adapter. It is cleared and refilled, never reassigned, so the adapter always
     * reads the current contents.
     */
    private val members = ArrayList<Member>()
    private lateinit var adapter: MatchesAdapter
    private lateinit var empty: TextView
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // The return stops the layout setup and load() from running for an activity that is
        // already finishing.
        if (!Store.isRegistered(this)) { startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return }
        setContentView(R.layout.activity_matches)
        BottomNav.setup(this, "matches")
        empty = findViewById(R.id.empty)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        adapter = MatchesAdapter(members) { openChat(it) }
        recycler.layoutManager = GridLayoutManager(this, 2)
        recycler.adapter = adapter
        load()
    }

    /**
     * Fetches again on every return to the screen, so matches made elsewhere appear.
     */
    override fun onResume() { super.onResume(); BottomNav.setup(this, "matches"); load() }

    private fun openChat(m: Member) {
        // Opens the conversation in "dm" mode, keyed by the member's jid, with their name as the
        // title.
        startActivity(Intent(this, ConversationActivity::class.java)
            .putExtra("type", "dm").putExtra("peer", m.jid).putExtra("title", m.name))
    }

    private fun load() {
        Thread {
            try {
                val list = Api.matches(Store.phone(this))
                main.post {
                    // The list is changed only on the main thread because the adapter reads it
                    // there while binding.
                    members.clear(); members.addAll(list)
                    adapter.notifyDataSetChanged()
                    empty.visibility = if (members.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                // On failure the list shown before is kept as it was.
                main.post { Toast.makeText(this, "Could not load matches", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }
}
