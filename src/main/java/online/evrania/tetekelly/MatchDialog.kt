/*
 * Shows a cancelable dialog for a mutual like, with the other member's name, their photo (a green
 * circle until it loads) and two buttons. The chat button closes the dialog and then runs the
 * caller's onChat. The keep button only closes it.
 */
package online.evrania.tetekelly

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

/** "It's a Match" dialog for a mutual like. */
class MatchDialog(
    context: Context,
    private val member: Member,
    private val onChat: () -> Unit
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_match)
        setCancelable(true)

        findViewById<TextView>(R.id.matchTitle).text = "It's a Match! ❤️"
        findViewById<TextView>(R.id.matchSubtitle).text = "You and ${member.name} liked each other"
        // The photo is fetched in the background, so the fallback drawable is what shows first.
        ImageLoader.load(findViewById<ImageView>(R.id.matchPhoto), member.photo, R.drawable.circle_green)

        findViewById<Button>(R.id.chatBtn).setOnClickListener { dismiss(); onChat() }
        findViewById<Button>(R.id.keepBtn).setOnClickListener { dismiss() }
    }
}
