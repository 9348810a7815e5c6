/*
 * Handles the Decline action on the incoming-call notification: ringing stops, notification 888 is
 * removed and the stored offer is dropped before a reject with reason declined goes to the caller
 * in the peer extra.
 */
package online.evrania.tetekelly

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** The incoming-call notification's Decline. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "DECLINE_CALL") return
        CallSignal.stopRinging()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(888)
        CallSignal.pendingOffer = null
        CallSignal.ensure(context)
        CallSignal.send(JSONObject().put("type", "reject").put("to", intent.getStringExtra("peer"))
            .put("reason", "declined"))
    }
}
