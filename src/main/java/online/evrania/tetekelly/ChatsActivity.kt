/*
 * Home screen listing a fixed assistant entry followed by the user's direct messages. While
 * resumed it refetches the messages every 8 seconds through a self-rescheduling main-thread
 * callback, which onPause stops. Each resume also runs the background-delivery setup and asks the
 * server for a newer version or, failing that, an unseen announcement. The `dialog` field keeps a
 * second dialog from stacking on the first. An intent carrying "trigger_update" opens the given
 * download page.
 */
package online.evrania.tetekelly

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ChatsActivity : Activity() {

    private val items = mutableListOf<Convo>()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var adapter: ConvoAdapter
    /**
     * Gates the poll loop: onResume sets it and onPause clears it, so a queued poll that still
     * runs stops the chain.
     */
    private var polling = false
    /** The update or announcement dialog on screen: a resume shows no second one over it. */
    private var dialog: AlertDialog? = null

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_chats)
        val rv = findViewById<RecyclerView>(R.id.recycler)
        adapter = ConvoAdapter(items) { open(it) }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        BottomNav.setup(this, "chats")
        // Shows the assistant entry at once, before the first fetch returns.
        rebuild(emptyList())
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent from now on.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("trigger_update", false) == true) {
            val url = intent.getStringExtra("update_url")
            if (!url.isNullOrBlank()) {
                openDownloadPage(url)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        BottomNav.setup(this, "chats")
        CallSignalService.ensureBackgroundDelivery(this)
        polling = true
        // Each poll starts one fetch and queues the next poll 8000 ms later, giving a refresh
        // every 8 seconds while the screen is resumed.
        poll()
        checkUpdates()
    }

    override fun onPause() {
        super.onPause()
        polling = false
        // Drops the queued poll along with any pending list rebuild or dialog posts.
        main.removeCallbacksAndMessages(null)
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1003)
            }
        }
    }

    private fun poll() {
        if (!polling) return
        Thread {
            // A failed fetch keeps the conversations on screen.
            val list = try { Api.dms(Store.phone(this)) } catch (e: Exception) { return@Thread }
            main.post { rebuild(list) }
        }.start()
        main.postDelayed({ poll() }, 8000)
    }

    private fun checkUpdates() {
        Thread {
            try {
                val v = Api.checkVersion()
                // A reply without "version" counts as 1. For example, remote 5 against installed 4
                // shows the update dialog; 4 against 4 moves on to the announcement check.
                val remoteCode = v.optInt("version", 1)
                @Suppress("DEPRECATION")
                val currentCode = packageManager.getPackageInfo(packageName, 0).versionCode

                // A pending update takes precedence; announcements are fetched only when no newer
                // version exists.
                if (remoteCode > currentCode) {
                    val dlUrl = v.optString("url", "https://app.example/download")
                    main.post {
                        // A fetch can finish after the screen is gone: a destroyed screen has no window.
                        if (isDestroyed || dialog?.isShowing == true) return@post
                        // The dialog cannot be cancelled, and tapping the button opens the page
                        // and closes it. Because nothing is stored, the next resume shows it again
                        // while the app is still out of date.
                        dialog = AlertDialog.Builder(this)
                            .setTitle("Update Available 📲")
                            .setMessage(v.optString("message", "A new update for Tete Kelly is available. Please install it to get new features!"))
                            .setCancelable(false)
                            .setPositiveButton("Update Now") { _, _ -> openDownloadPage(dlUrl) }
                            .show()
                    }
                } else {
                    val ann = Api.getAnnouncement()
                    val annId = ann.optString("id", "")
                    val annText = ann.optString("text", "")
                    // The id is stored only when OK is tapped. Closing the dialog any other way
                    // brings it back on the next resume. An empty id or text never shows a dialog.
                    if (annId.isNotEmpty() && annText.isNotEmpty() && annId != Store.getLastSeenAnnouncement(this)) {
                        main.post {
                            if (isDestroyed || dialog?.isShowing == true) return@post
                            dialog = AlertDialog.Builder(this)
                                .setTitle("Announcement 💚")
                                .setMessage(annText)
                                .setPositiveButton("OK") { _, _ -> Store.setLastSeenAnnouncement(this, annId) }
                                .show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure in either check is only printed, and no dialog appears.
                e.printStackTrace()
            }
        }.start()
    }

    private fun openDownloadPage(downloadUrl: String) {
        try {
            // With no app able to view the URL, startActivity throws and the error is printed.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun rebuild(dms: List<Convo>) {
        val tete = Convo("ai", null, "Tete Kelly", null,
            Store.loadAiHistory(this).lastOrNull()?.text ?: "Tap to chat with Tete Kelly", "")
        // The assistant entry is always at index 0, ahead of the fetched conversations.
        items.clear(); items.add(tete); items.addAll(dms)
        adapter.notifyDataSetChanged()
    }

    private fun open(c: Convo) {
        startActivity(
            Intent(this, ConversationActivity::class.java)
                .putExtra("type", c.type)
                .putExtra("title", c.title)
                .also { if (c.type == "dm") it.putExtra("peer", c.peerJid) }
        )
    }
}
