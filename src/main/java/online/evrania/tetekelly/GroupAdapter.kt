/*
 * Renders a list of GroupRow values as two kinds of row: a row whose kind is "community" becomes a
 * header showing icon and name, and every other row becomes a group row with icon, name, subtitle
 * and a button. Taps on a group row's button or anywhere on the row go to onOpen when the row is
 * joined, or to onJoin otherwise. The adapter keeps the caller's list by reference, so the caller
 * must notify it after changing that list.
 */
package online.evrania.tetekelly

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class GroupAdapter(private val items: List<GroupRow>,
                   private val onOpen: (GroupRow) -> Unit,
                   private val onJoin: (GroupRow) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val HEADER = 0
    private val GROUP = 1
    /**
     * The view type depends only on kind, and onCreateViewHolder matches HEADER (0) and GROUP (1)
     * back to layouts.
     */
    override fun getItemViewType(position: Int) = if (items[position].kind == "community") HEADER else GROUP
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return if (viewType == HEADER) HeaderVH(inf.inflate(R.layout.item_community, parent, false))
        else GroupVH(inf.inflate(R.layout.item_group, parent, false))
    }
    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        val g = items[position]
        if (h is HeaderVH) {
            // trim drops the two spaces when the icon is blank, e.g. icon "" and name "Lagos"
            // gives "Lagos".
            h.name.text = (g.icon + "  " + g.name).trim()
        } else if (h is GroupVH) {
            h.icon.text = g.icon.ifBlank { "👥" }
            h.name.text = g.name
            // Only joined groups with a non-blank last message show it; otherwise the member count
            // is shown, e.g. 1 gives "1 member" and 0 gives "0 members".
            h.sub.text = if (g.joined && !g.lastText.isNullOrBlank()) g.lastText
                         else "${g.members} member${if (g.members == 1) "" else "s"}"
            h.btn.text = if (g.joined) "Open" else "Join"
            // The listeners are set again on each bind so that a recycled holder acts on the row
            // it now shows.
            val click = { if (g.joined) onOpen(g) else onJoin(g) }
            h.btn.setOnClickListener { click() }
            h.itemView.setOnClickListener { click() }
        }
    }
    override fun getItemCount() = items.size
    class HeaderVH(v: View) : RecyclerView.ViewHolder(v) { val name: TextView = v.findViewById(R.id.communityName) }
    class GroupVH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: TextView = v.findViewById(R.id.groupIcon)
        val name: TextView = v.findViewById(R.id.groupName)
        val sub: TextView = v.findViewById(R.id.groupSub)
        val btn: Button = v.findViewById(R.id.groupBtn)
    }
}
