/*
 * Shows the user's direct-message conversations and starts an outgoing call when one is tapped.
 * Unregistered users are sent to onboarding. Each resume refreshes the bottom navigation, calls
 * CallSignal.ensure and reloads the list on a worker thread, applying it on the main thread.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CallsActivity : Activity() {

    private val items = mutableListOf<Convo>()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var adapter: ConvoAdapter

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        if (!Store.isRegistered(this)) {
            // finish() inside onCreate sends the activity straight to onDestroy without onResume,
            // so load() never touches the uninitialised adapter.
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_calls)
        val rv = findViewById<RecyclerView>(R.id.recycler)
        adapter = ConvoAdapter(items) { call(it) }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        BottomNav.setup(this, "calls")
    }

    override fun onResume() {
        super.onResume()
        BottomNav.setup(this, "calls")
        CallSignal.ensure(applicationContext)
        load()
    }

    private fun load() {
        Thread {
            // A failed fetch gives an empty list, which clears the screen and shows the
            // empty-state view.
            val list = try { Api.dms(Store.phone(this)) } catch (e: Exception) { emptyList() }
            main.post {
                // The adapter holds this same list, so it is changed and re-notified only on the
                // main thread.
                items.clear(); items.addAll(list); adapter.notifyDataSetChanged()
                findViewById<TextView>(R.id.empty).visibility =
                    if (items.isEmpty()) View.VISIBLE else View.GONE
            }
        }.start()
    }

    private fun call(c: Convo) {
        // Only "dm" entries with a peer can be called; taps on anything else do nothing.
        if (c.type != "dm" || c.peerJid == null) return
        startActivity(
            Intent(this, CallActivity::class.java)
                .putExtra("peer", c.peerJid)
                .putExtra("peerName", c.title)
                .putExtra("incoming", false)
        )
    }
}
