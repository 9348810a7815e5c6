package online.evrania.tetekelly

import android.net.Uri
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

// Bubble chat: mine right, theirs left. With showSenders, each of their
// bubbles is labelled with the sender's name.
class MessageAdapter(private val items: List<Msg>,
                     private val showSenders: Boolean = false,
                     private val isAi: Boolean = false
) : RecyclerView.Adapter<MessageAdapter.VH>() {
    private val IN = 0; private val OUT = 1

    /**
     * Layout follows fromMe, and RecyclerView reuses holders only within one view type, so in and
     * out bubbles never swap layouts.
     */
    override fun getItemViewType(position: Int) = if (items[position].fromMe) OUT else IN

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layout = if (viewType == OUT) R.layout.item_msg_out else R.layout.item_msg_in
        return VH(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        // Inset each bubble from the opposite edge: a smaller gap in the AI
        // thread, a larger one elsewhere.
        val dp = holder.itemView.context.resources.displayMetrics.density
        // Pixels from dp, truncated: at density 2.0, inset is 8, narrow 48, wide 144.
        val inset = (4 * dp).toInt()
        val narrow = (24 * dp).toInt()   // AI thread
        val wide = (72 * dp).toInt()     // other threads
        if (isAi) {
            // The narrow or wide gap always sits on the side away from the bubble's own edge.
            if (getItemViewType(position) == OUT) holder.itemView.setPadding(narrow, inset, inset, inset)
            else holder.itemView.setPadding(inset, inset, narrow, inset)
        } else {
            if (getItemViewType(position) == OUT) holder.itemView.setPadding(wide, inset, inset, inset)
            else holder.itemView.setPadding(inset, inset, wide, inset)
        }

        // Both branches set visibility because a recycled holder keeps the previous message's
        // state.
        if (m.media.isNullOrBlank()) {
            holder.image.visibility = View.GONE
        } else {
            // Clearing the tag keeps a download begun for this holder's earlier message off it.
            if (m.media.startsWith("content://")) { holder.image.tag = null; holder.image.setImageURI(Uri.parse(m.media)) }
            else ImageLoader.load(holder.image, m.media, 0)
            holder.image.visibility = View.VISIBLE
        }
        holder.text.text = m.text
        // Blank text hides the text view, as in an image-only message.
        holder.text.visibility = if (m.text.isBlank()) View.GONE else View.VISIBLE
        // 24-hour clock, from ts in epoch milliseconds.
        holder.time.text = DateFormat.format("HH:mm", m.ts)

        holder.sender?.run {
            if (showSenders && !m.fromMe && !m.senderName.isNullOrBlank()) {
                text = m.senderName; visibility = View.VISIBLE
            } else visibility = View.GONE
        }
    }

    override fun getItemCount() = items.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.msgText)
        val image: ImageView = v.findViewById(R.id.msgImage)
        val time: TextView = v.findViewById(R.id.msgTime)
        /**
         * Nullable because a layout may lack msgSender, and the binder skips it then.
         */
        val sender: TextView? = v.findViewById(R.id.msgSender)
    }
}
