/*
 * Presents a deck of Member profiles one card at a time, loaded on a background thread through
 * Api.discover and drawn by render. Dragging the card or pressing a button calls swipeCard. When
 * its animation ends, it likes the member if the swipe went right and then advances index. A like
 * calls Api.like on a background thread and, on a match, posts a MatchDialog back through the main
 * Handler. The members, index and loading fields are changed only on the main thread.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

class DiscoverActivity : Activity() {

    private val members = ArrayList<Member>()
    /**
     * Position of the member on the current card; a value equal to members.size means the deck is
     * used up.
     */
    private var index = 0
    private val main = Handler(Looper.getMainLooper())

    private lateinit var card: View
    private lateinit var photo: ImageView
    private lateinit var name: TextView
    private lateinit var meta: TextView
    private lateinit var bio: TextView
    private lateinit var likeStamp: TextView
    private lateinit var nopeStamp: TextView
    private lateinit var empty: TextView

    /**
     * Raw x of the finger at ACTION_DOWN; cardX is the card's x at that moment, and render and
     * resetCard return the card there.
     */
    private var touchX = 0f
    private var cardX = 0f

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Unregistered users are sent to onboarding, and return skips setContentView and the view
        // binding.
        if (!Store.isRegistered(this)) { startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return }
        setContentView(R.layout.activity_discover)
        bindViews()
        BottomNav.setup(this, "discover")
        load()
    }

    /**
     * Reloads only when the deck is empty or used up; on a first start, onCreate's load has
     * already set loading, so this call returns at once.
     */
    override fun onResume() { super.onResume(); BottomNav.setup(this, "discover"); if (members.isEmpty() || index >= members.size) load() }

    private fun bindViews() {
        card = findViewById(R.id.card); photo = findViewById(R.id.photo); name = findViewById(R.id.name)
        meta = findViewById(R.id.meta); bio = findViewById(R.id.bio)
        likeStamp = findViewById(R.id.likeStamp); nopeStamp = findViewById(R.id.nopeStamp); empty = findViewById(R.id.empty)

        findViewById<ImageButton>(R.id.nopeBtn).setOnClickListener { swipeCard(-1f) }
        findViewById<ImageButton>(R.id.likeBtn).setOnClickListener { swipeCard(1f) }
        findViewById<ImageButton>(R.id.refreshBtn).setOnClickListener { load() }

        // drag/swipe the top card
        card.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { touchX = e.rawX; cardX = card.x; true }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - touchX
                    card.x = cardX + dx
                    // Tilts 0.03 degrees per pixel, so a 100 px drag gives 3 degrees.
                    card.rotation = dx * 0.03f
                    updateStamps(dx); true
                }
                MotionEvent.ACTION_UP -> {
                    val dx = e.rawX - touchX
                    // A 200 px threshold: dx 250 likes, dx -250 passes, and dx 150 springs back.
                    when { dx > 200 -> swipeCard(1f); dx < -200 -> swipeCard(-1f); else -> resetCard() }
                    true
                }
                else -> false
            }
        }
    }

    private fun updateStamps(dx: Float) {
        // Stamps fade in over 400 px: dx 200 gives like 0.5 and nope 0, since -0.5 is clamped.
        likeStamp.alpha = (dx / 400f).coerceIn(0f, 1f)
        nopeStamp.alpha = (-dx / 400f).coerceIn(0f, 1f)
    }

    private fun resetCard() {
        card.animate().x(cardX).rotation(0f).setDuration(200).start()
        likeStamp.alpha = 0f; nopeStamp.alpha = 0f
    }

    private fun swipeCard(dir: Float) {
        // With no card showing, a button press does nothing.
        if (members.isEmpty() || index >= members.size) return
        // For a card 800 px wide, the card ends at x 960 or -960, which moves it past the screen
        // edge in the swipe direction.
        val off = if (dir > 0) card.width else -card.width
        card.animate().x(off * 1.2f).rotation(25f * dir).setDuration(250)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // Must run before nextCard, because likeCurrent reads members[index].
                if (dir > 0) likeCurrent()   // right = like
                nextCard()
            }.start()
    }

    private fun likeCurrent() {
        val cur = members.getOrNull(index) ?: return
        // Network work stays off the main thread, and any exception is dropped, so a failed like
        // goes unreported.
        Thread {
            try {
                val matched = Api.like(Store.phone(this), cur.jid)
                if (matched) main.post { showMatch(cur) }
            } catch (_: Exception) {}
        }.start()
    }

    private fun nextCard() { index++; render() }

    private fun render() {
        // Shows the empty view without setting its text.
        if (members.isEmpty()) { card.visibility = View.GONE; empty.visibility = View.VISIBLE; return }
        if (index >= members.size) {
            card.visibility = View.GONE; empty.visibility = View.VISIBLE
            empty.text = "No more profiles nearby.\nCheck back later ❤️"; return
        }
        card.visibility = View.VISIBLE; empty.visibility = View.GONE
        // Puts a card that was flown off-screen back at its resting position.
        card.x = cardX; card.rotation = 0f; likeStamp.alpha = 0f; nopeStamp.alpha = 0f
        val m = members[index]
        name.text = m.name
        // Drops nulls and blanks, so age "25", gender "female" and verified give "25 · Female · ✓
        // Verified".
        meta.text = listOf(m.age, m.gender.replaceFirstChar { it.uppercase() },
            if (m.verified) "✓ Verified" else null).filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")
        bio.text = if (m.bio.isNotBlank()) m.bio else "No bio yet."
        ImageLoader.load(photo, m.photo, R.drawable.circle_green)
    }

    private fun showMatch(m: Member) {
        MatchDialog(this, m) {
            // open a DM with the match
            startActivity(Intent(this, ConversationActivity::class.java)
                .putExtra("type", "dm").putExtra("peer", m.jid).putExtra("title", m.name))
        }.show()
    }

    private fun load() {
        if (loading) return
        // A swipe still running would like and skip the new deck's first card at its end.
        card.animate().cancel()
        // Clearing members at once makes swipeCard ignore input until the new deck arrives.
        loading = true; members.clear(); index = 0
        Toast.makeText(this, "Loading profiles…", Toast.LENGTH_SHORT).show()
        Thread {
            try {
                val all = Api.discover(Store.phone(this))
                main.post {
                    members.addAll(all)
                    loading = false; render()
                }
            } catch (e: Exception) { main.post { loading = false; Toast.makeText(this, "Could not load profiles", Toast.LENGTH_SHORT).show(); render() } }
        }.start()
    }
    /**
     * True from the start of a load until its result or failure is posted, which blocks
     * overlapping loads.
     */
    private var loading = false
}
