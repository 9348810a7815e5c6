/*
 * Lists the registered user's groups, fetching them again on every resume and passing row taps to
 * the adapter's open and join callbacks. Joining calls the server on a background thread, then
 * reloads the list and opens the chat whether or not the join succeeded. Users who are not
 * registered are sent to onboarding instead.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GroupsActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Shared with the adapter by reference and replaced only on the main thread, in load().
     */
    private val items = ArrayList<GroupRow>()
    private lateinit var adapter: GroupAdapter

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        if (!Store.isRegistered(this)) { startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return }
        setContentView(R.layout.activity_groups)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        adapter = GroupAdapter(items, { g -> open(g) }, { g -> join(g) })
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        BottomNav.setup(this, "groups")
    }

    /**
     * The bottom navigation is set up again on each resume as well as in onCreate.
     */
    override fun onResume() { super.onResume(); BottomNav.setup(this, "groups"); load() }

    private fun load() {
        Thread {
            // A failed fetch shows an empty list rather than keeping the old rows.
            val out = try { Api.groups(Store.phone(this)) } catch (e: Exception) { emptyList<GroupRow>() }
            main.post { items.clear(); items.addAll(out); adapter.notifyDataSetChanged() }
        }.start()
    }

    private fun join(g: GroupRow) {
        Thread {
            try { Api.joinGroup(Store.phone(this), Store.name(this), g.id) } catch (_: Exception) {}
            // This runs after the join attempt even when it threw, so the chat opens regardless.
            main.post { load(); openChat(g) }
        }.start()
    }

    private fun open(g: GroupRow) { openChat(g) }

    private fun openChat(g: GroupRow) {
        startActivity(Intent(this, GroupChatActivity::class.java)
            .putExtra("groupId", g.id).putExtra("groupName", g.name))
    }
}
