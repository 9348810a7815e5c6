package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The shared bottom navigation. Wires the four tabs in every
 * screen and highlights whichever tab matches the current screen.
 *
 * Tabs: Discover, Chats, Matches, Profile.
 */
object BottomNav {

    private const val ACTIVE = "#075E54"   // green for the active tab
    private const val IDLE   = "#8696A0"   // grey for inactive tabs

    /**
     * current must equal one of the four tab keys, or no tab is highlighted.
     */
    fun setup(a: Activity, current: String) {
        bind(a, R.id.nav_discover, "discover", current, DiscoverActivity::class.java)
        bind(a, R.id.nav_chats, "chats", current, ChatsActivity::class.java)
        bind(a, R.id.nav_matches, "matches", current, MatchesActivity::class.java)
        bind(a, R.id.nav_profile, "profile", current, ProfileActivity::class.java)
    }

    private fun bind(a: Activity, viewId: Int, tab: String, current: String, target: Class<*>) {
        // Screens whose layout lacks this tab skip it silently.
        val tabView = a.findViewById<LinearLayout>(viewId) ?: return
        val isCurrent = tab == current
        val color = Color.parseColor(if (isCurrent) ACTIVE else IDLE)

        // Colour the icon + label of the active tab green; grey the rest.
        val icon = tabView.getChildAt(0)
        // Expects the icon as child 0 and the label as child 1; other children are left
        // uncoloured.
        if (icon is ImageView) icon.setColorFilter(color)
        val label = tabView.getChildAt(1)
        if (label is TextView) label.setTextColor(color)

        tabView.setOnClickListener {
            // Tapping the active tab does nothing.
            if (isCurrent) return@setOnClickListener
            val intent = Intent(a, target).apply {
                // Brings an existing instance forward instead of stacking a duplicate.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            a.startActivity(intent)
            // No transition animation, so switching looks like changing tabs.
            a.overridePendingTransition(0, 0)
        }
    }
}
