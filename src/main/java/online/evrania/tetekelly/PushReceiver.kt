/*
 * Receives UnifiedPush deliveries: a new endpoint is registered with the server for the saved
 * phone, and each message is parsed as UTF-8 JSON and passed to CallSignal.handlePush.
 */
package online.evrania.tetekelly

import android.content.Context
import org.json.JSONObject
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.MessagingReceiver
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/** Takes what the UnifiedPush distributor hands the app: endpoints to the server, messages to CallSignal. */
class PushReceiver : MessagingReceiver() {
    override fun onNewEndpoint(context: Context, endpoint: PushEndpoint, instance: String) {
        val phone = Store.phone(context)
        // Runs off the receiver's thread, and a failed registration is ignored.
        Thread { try { Api.registerPushEndpoint(phone, endpoint.url) } catch (_: Exception) {} }.start()
    }

    override fun onMessage(context: Context, message: PushMessage, instance: String) {
        // A payload that is not JSON is dropped without further action.
        val msg = try { JSONObject(String(message.content, Charsets.UTF_8)) } catch (e: Exception) { return }
        CallSignal.handlePush(context, msg)
    }

    override fun onRegistrationFailed(context: Context, reason: FailedReason, instance: String) {}

    override fun onUnregistered(context: Context, instance: String) {}
}
