/*
 * Shows a list of Convo items in a RecyclerView by inflating item_convo rows and filling each with
 * the title, last text and an avatar. Rows whose type is "ai" get fixed initials and no image. All
 * other rows get the uppercased first letter of the title and a photo loaded through ImageLoader,
 * with circle_green as the fallback drawable. Tapping a row passes its Convo to the onClick
 * callback.
 */
package online.evrania.tetekelly

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ConvoAdapter(private val items: List<Convo>, private val onClick: (Convo) -> Unit)
    : RecyclerView.Adapter<ConvoAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val avatar: ImageView = v.findViewById(R.id.avatar)
        val initial: TextView = v.findViewById(R.id.avatarInitial)
        val title: TextView = v.findViewById(R.id.title)
        val subtitle: TextView = v.findViewById(R.id.subtitle)
        val time: TextView = v.findViewById(R.id.time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_convo, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        holder.title.text = c.title
        holder.subtitle.text = c.lastText
        // Cleared on every bind so a recycled row never shows text left from an earlier item.
        holder.time.text = ""
        if (c.type == "ai") {
            holder.initial.text = "TK"
            holder.avatar.setImageDrawable(null)
        } else {
            holder.initial.text = c.title.firstOrNull()?.toString()?.uppercase() ?: "?"
            ImageLoader.load(holder.avatar, c.photo, R.drawable.circle_green)
        }
        holder.itemView.setOnClickListener { onClick(c) }
    }

    override fun getItemCount() = items.size
}
