/*
 * Binds a list of Member to grid cards showing the member's name, an age and gender line, the
 * first initial and the photo. The adapter keeps the caller's list, not a copy, so it shows the
 * caller's changes once notified. A tap on a card passes that card's member to onClick.
 */
package online.evrania.tetekelly

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Match card: name + age/gender over photo with a stacked initial. */
class MatchesAdapter(
    private val items: List<Member>,
    private val onClick: (Member) -> Unit
) : RecyclerView.Adapter<MatchesAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val photo: ImageView = v.findViewById(R.id.photo)
        val initial: TextView = v.findViewById(R.id.initial)
        val name: TextView = v.findViewById(R.id.name)
        val meta: TextView = v.findViewById(R.id.meta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_match, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        holder.name.text = m.name
        val gender = m.gender.replaceFirstChar { it.uppercase() }
        // Blank parts are dropped. For example, age "27" with gender "female" gives "27 · Female",
        // a blank age gives "Female", and both blank give "".
        holder.meta.text = listOf(m.age, gender).filter { it.isNotBlank() }.joinToString(" · ")
        // An empty name gives "?".
        holder.initial.text = m.name.firstOrNull()?.toString()?.uppercase() ?: "?"
        // ImageLoader retags the view on each bind, so a recycled card never receives a photo
        // still loading for its previous member.
        ImageLoader.load(holder.photo, m.photo, R.drawable.circle_green)
        holder.itemView.setOnClickListener { onClick(m) }
    }

    override fun getItemCount() = items.size
}
