/*
 * Drives the discover deck and the matches list on Robolectric against AppServer. Each test seeds
 * members, likes and a profile through Api, builds the screen, and then pumps the main looper with
 * waitUntil until the fetched data shows, before any click. The deck test follows one card through
 * a mutual like, the match dialog and its chat button. It then says nope until the deck is empty,
 * and refreshes. Taps are checked by the intents they start, which nextStarted reads and consumes
 * in order.
 */
package online.evrania.tetekelly

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DiscoverTest : AppTest() {

    /**
     * Robolectric records which resource a drawable was created from. The deck shows circle_green
     * until a photo loads, so this tells the placeholder from a fetched image.
     */
    private fun fromResource(iv: ImageView) = shadowOf(iv.drawable).createdFromResId

    @Test fun likeMatchesNopeAdvancesAndTheDeckEnds() {
        val me = member("Rudo", login = true)
        val chipo = member("Chipo")
        Api.updateProfile(chipo, "Chipo", "female", "24", "Ndinoda kutamba")
        val photoUrl = Api.mediaUrl(Api.uploadPhoto(chipo, PNG).photo)
        // Liking first makes the later like button mutual, because the server's like answers
        // mutual when the reverse pair is already stored.
        Api.like(chipo, me)
        // This member gives the deck a second card. The server lists members in the order they
        // registered, so the member who liked comes first.
        member("Rufaro")
        val deck = Robolectric.buildActivity(DiscoverActivity::class.java).setup().get()
        val name = deck.findViewById<TextView>(R.id.name)
        val photo = deck.findViewById<ImageView>(R.id.photo)
        waitUntil { name.text == "Chipo" && fromResource(photo) != R.drawable.circle_green }
        assertEquals(photoUrl, photo.tag)
        assertEquals("24 · Female", deck.findViewById<TextView>(R.id.meta).text.toString())

        deck.findViewById<View>(R.id.likeBtn).performClick()
        waitUntil(step = Duration.ofMillis(300)) { ShadowDialog.getLatestDialog() is MatchDialog }
        assertEquals("Rufaro", name.text.toString())
        assertEquals(R.drawable.circle_green, fromResource(photo))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.chatBtn).performClick()
        val dm = nextStarted()
        assertEquals("dm" to chipo, dm.getStringExtra("type") to dm.getStringExtra("peer"))

        deck.findViewById<View>(R.id.nopeBtn).performClick()
        val empty = deck.findViewById<TextView>(R.id.empty)
        waitUntil(step = Duration.ofMillis(300)) { empty.visibility == View.VISIBLE }
        assertEquals("No more profiles nearby.\nCheck back later ❤️", empty.text.toString())
        assertEquals(listOf("Chipo"), Api.matches(me).map { it.name })

        // A nope is not sent as a like, so the refresh brings the noped member back. The liked
        // member stays filtered out of discover.
        deck.findViewById<View>(R.id.refreshBtn).performClick()
        waitUntil { name.text == "Rufaro" && empty.visibility == View.GONE }
    }

    @Test fun matchesShowMutualLikesAndOpenTheirChat() {
        val me = member("Rudo", login = true)
        val chipo = member("Chipo"); val rufaro = member("Rufaro")
        Api.like(me, chipo); Api.like(chipo, me); Api.like(me, rufaro)
        val screen = Robolectric.buildActivity(MatchesActivity::class.java).setup().get()
        val rv = screen.findViewById<RecyclerView>(R.id.recycler)
        waitUntil { rv.adapter!!.itemCount == 1 }
        val card = rows(rv)[0]
        assertEquals("Chipo", card.findViewById<TextView>(R.id.name).text.toString())
        assertNotEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty).visibility)
        card.performClick()
        val dm = nextStarted()
        assertEquals(listOf("dm", chipo, "Chipo"), listOf("type", "peer", "title").map { dm.getStringExtra(it) })
    }
}
