/*
 * Shows a member's profile from the launching intent's extras, with buttons that open a
 * direct-message conversation or a call with that member. The jid and name read in onCreate are
 * captured by both click listeners and passed on as extras.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

// Read-only member profile: name, gender, age, bio and photo.
class MemberProfileActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member)
        // A missing jid becomes an empty string, which both buttons still pass on as the peer.
        val jid = intent.getStringExtra("jid") ?: ""
        val name = intent.getStringExtra("name") ?: "Member"
        val gender = intent.getStringExtra("gender") ?: ""
        val age = intent.getStringExtra("age") ?: ""
        val bio = intent.getStringExtra("bio") ?: ""

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<TextView>(R.id.name).text = name
        // Blank parts are dropped before joining: age "30" and gender "female" give "30 · Female";
        // an empty age gives just "Female"; both blank leave the line empty.
        val meta = listOf(age, gender.replaceFirstChar { it.uppercase() })
            .filter { it.isNotBlank() }.joinToString(" · ")
        findViewById<TextView>(R.id.meta).text = meta
        findViewById<TextView>(R.id.bio).text = bio.ifBlank { "No bio yet." }
        ImageLoader.load(findViewById<ImageView>(R.id.photo), intent.getStringExtra("photo"), 0)
        findViewById<Button>(R.id.msgBtn).setOnClickListener {
            startActivity(Intent(this, ConversationActivity::class.java)
                .putExtra("type", "dm").putExtra("peer", jid).putExtra("title", name))
        }
        findViewById<Button>(R.id.callBtn).setOnClickListener {
            startActivity(Intent(this, CallActivity::class.java)
                .putExtra("peer", jid).putExtra("peerName", name).putExtra("incoming", false))
        }
    }
}
