/*
 * Clicks each bottom tab on the chats screen. The current tab's label is green and starts nothing.
 * The other labels are grey and start their own screen.
 */
package online.evrania.tetekelly

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavTest : AppTest() {

    @Test fun tabsOpenTheirScreensAndTheCurrentOneIsGreen() {
        member("Rudo", login = true)
        val chats = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()
        // Drains the intents started during setup, so each nextStarted below belongs to a tab
        // click.
        while (nextStarted() != null) Unit
        val tabs = mapOf(R.id.nav_discover to DiscoverActivity::class.java, R.id.nav_chats to null,
            R.id.nav_matches to MatchesActivity::class.java, R.id.nav_profile to ProfileActivity::class.java)
        for ((id, target) in tabs) {
            val tab = chats.findViewById<LinearLayout>(id)
            // Child 1 of each tab is its label.
            val color = (tab.getChildAt(1) as TextView).currentTextColor
            assertEquals(Color.parseColor(if (target == null) "#075E54" else "#8696A0"), color)
            tab.performClick()
            if (target == null) assertNull(nextStarted()) else assertEquals(target.name, nextStarted().component!!.className)
        }
    }
}
