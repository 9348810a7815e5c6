/*
 * Robolectric tests of the background path: the signal service runs in the foreground with a wake
 * lock and turns server messages into notifications, start enqueues the revive work only once, and
 * PushReceiver passes endpoints to the server and pushed calls to CallSignal.
 */
package online.evrania.tetekelly

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Vibrator
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

@RunWith(RobolectricTestRunner::class)
class BackgroundTest : AppTest() {

    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test fun serviceRunsInForegroundHoldsAWakeLockAndShowsNotices() {
        Api.register("Rudo", SIGNAL_PHONE); Store.saveUser(app, "Rudo", SIGNAL_PHONE)
        val service = Robolectric.buildService(CallSignalService::class.java).create().get()
        // onStartCommand is called on each try until the server reports the user online.
        waitUntil { service.onStartCommand(null, 0, 1); server.isOnline(SIGNAL_PHONE) }
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        val tino = member("Tino"); server.markPaid(tino)
        Api.sendDm(tino, "Tino", SIGNAL_PHONE, "Uri kupi?")
        // A message from a paid member appears as a notification carrying its text.
        waitUntil { shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "Uri kupi?" } }
        service.onDestroy()
        // Destroying the service releases the wake lock.
        assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test fun reviveWorkIsEnqueuedOnceAndItsWorkerStartsTheService() {
        member("Rudo", login = true)
        // Runs androidx startup so WorkManager is initialized before start enqueues work.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "online.evrania.tetekelly.androidx-startup")
        CallSignalService.start(app)
        // Two starts leave exactly one unique revive work.
        CallSignalService.start(app)
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("tetekelly-revive").get()
        assertEquals(1, infos.size)
        // start() itself starts the service twice; the worker's run starts it once more.
        var starts = 0
        waitUntil(10000) {
            // Drains the queue of started services and counts those aimed at CallSignalService
            // until the worker's own start is among them.
            while (shadowOf(app).nextStartedService?.component?.className == CallSignalService::class.java.name) starts++
            starts >= 3
        }
        // The revive work stays scheduled after running.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("tetekelly-revive").get()[0].state
            in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
    }

    @Test fun newPushEndpointReachesTheServer() {
        val me = member("Rudo", login = true)
        // The endpoint URL reaches the server under the saved user's phone.
        PushReceiver().onNewEndpoint(app, PushEndpoint("http://localhost/up/rudo-1", null, false), "default")
        waitUntil { server.pushEndpoint(me) == "http://localhost/up/rudo-1" }
    }

    @Test fun pushedCallRingsAndPostsTheCallNotification() {
        member("Rudo", login = true)
        val push = JSONObject().put("type", "call").put("from", "+263779999999").put("fromName", "Tino")
            .put("offer", "v=0\r\n")
        // A pushed call message rings at once, posts notification 888 and keeps the message as the
        // pending offer.
        PushReceiver().onMessage(app, PushMessage(push.toString().toByteArray(), true), "default")
        val n = shadowOf(nm).getNotification(888)
        assertEquals("Tino is calling you...", n.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertEquals("+263779999999", CallSignal.pendingOffer!!.getString("from"))
        // Stops the vibration so it does not outlast this test.
        CallSignal.stopRinging()
    }
}
