/*
 * Runs a foreground service that keeps Chats/Calls signalling alive in the background. On creation
 * it shows a minimal notification, holds a partial wake lock until destroyed and calls
 * CallSignal.ensure, which it repeats on every start command. The companion object starts the
 * service only for registered users and schedules a periodic ReviveWorker. From an activity it
 * also asks, each at most once where a Store flag guards it, for the notification permission, the
 * battery-optimisation exemption, UnifiedPush registration and the vendor autostart setting.
 */
package online.evrania.tetekelly

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import org.unifiedpush.android.connector.UnifiedPush

class CallSignalService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        // startForeground must come first: a service started with startForegroundService has to
        // call it within a short time limit or the system stops the app.
        goForeground()
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tetekelly:signal")
            // With reference counting off, a single release frees the lock however many acquires
            // came before. acquire() has no timeout, so the lock stays held until onDestroy
            // releases it.
            wl.setReferenceCounted(false)
            wl.acquire()
            wakeLock = wl
        } catch (e: Exception) {}
        CallSignal.ensure(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CallSignal.ensure(this)
        // START_STICKY makes the system recreate the service after killing it and call this again
        // with a null intent; the intent is not read, so null is fine.
        return START_STICKY
    }

    override fun onDestroy() {
        try {
            // Releases only a lock that is still held, so a missing or already freed lock is
            // skipped.
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (e: Exception) {}
        super.onDestroy()
    }

    private fun goForeground() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. Creating the same channel id on each
        // onCreate leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                "service_status",
                "Background service",
                NotificationManager.IMPORTANCE_MIN
            )
            ch.description = "Keeps Tete Kelly ready to receive calls and messages"
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent. FLAG_IMMUTABLE is
        // required when targeting API 31 and above.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, ChatsActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, "service_status")
        else @Suppress("DEPRECATION") Notification.Builder(this)
        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Tete Kelly")
            .setContentText("Ready for calls and messages")
            .setContentIntent(open)
            .setOngoing(true)
        // Priority and visibility apply to devices before API 26; later ones take importance from
        // the channel. VISIBILITY_SECRET hides the notification on a secure lock screen.
        builder.setPriority(Notification.PRIORITY_MIN)
        builder.setVisibility(Notification.VISIBILITY_SECRET)
        val n = builder.build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the call takes a service type; the platform requires DATA_SYNC to also
            // be declared for this service in the manifest.
            startForeground(FG_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(FG_ID, n)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Notification id shared by both startForeground calls; startForeground rejects id 0.
         */
        const val FG_ID = 7777

        fun start(ctx: Context) {
            // For an unregistered user nothing is started and no revive work is scheduled.
            if (!Store.isRegistered(ctx)) return
            try {
                val i = Intent(ctx, CallSignalService::class.java)
                // From API 26, startForegroundService is needed for a start from the background.
                // Any exception is swallowed, and the revive schedule below is still set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
                else ctx.startService(i)
            } catch (e: Exception) {}
            scheduleRevive(ctx)
        }

        private fun scheduleRevive(ctx: Context) {
            try {
                // 15 minutes is WorkManager's minimum periodic interval. KEEP leaves an existing
                // "tetekelly-revive" schedule untouched, so repeated start calls do not reset its
                // timer.
                val req = PeriodicWorkRequest.Builder(ReviveWorker::class.java, 15, TimeUnit.MINUTES).build()
                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    "tetekelly-revive",
                    ExistingPeriodicWorkPolicy.KEEP,
                    req
                )
            } catch (e: Exception) {}
        }

        /**
         * ChatsActivity calls this on every resume, so each prompt below relies on its own guard
         * to avoid repeating.
         */
        fun ensureBackgroundDelivery(act: Activity) {
            start(act)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    act.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 42)
                }
            } catch (e: Exception) {}
            try {
                if (!Store.bgPromptDone(act)) {
                    val pm = act.getSystemService(Context.POWER_SERVICE) as PowerManager
                    if (!pm.isIgnoringBatteryOptimizations(act.packageName)) {
                        val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        // The "package:" URI names this app as the one to exempt.
                        i.data = Uri.parse("package:${act.packageName}")
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        act.startActivity(i)
                    }
                    Store.setBgPromptDone(act)
                }
            } catch (e: Exception) {}
            registerUnifiedPush(act)
            maybeShowOemAutostartGuide(act)
        }

        fun registerUnifiedPush(ctx: Context) {
            try {
                // When several distributors are installed the first in the returned list is saved.
                // With none installed nothing is registered. Any Throwable is swallowed.
                val dists = UnifiedPush.getDistributors(ctx)
                if (dists.isNotEmpty()) {
                    UnifiedPush.saveDistributor(ctx, dists[0])
                    UnifiedPush.registerApp(ctx)
                }
            } catch (t: Throwable) {}
        }

        private fun maybeShowOemAutostartGuide(act: Activity) {
            try {
                if (Store.oemGuideDone(act)) return
                val intents = oemAutostartIntents()
                // The flag is set before the empty-list check, so a device with no known screen is
                // never checked again, and the dialog is shown only once even if the user taps
                // Later.
                Store.setOemGuideDone(act)
                if (intents.isEmpty()) return
                AlertDialog.Builder(act)
                    .setTitle("Keep calls coming through")
                    .setMessage("On ${Build.MANUFACTURER} phones the battery manager can stop apps in the background. Please enable Autostart / Auto-launch for Tete Kelly (and lock it in the recent-apps screen) so calls and messages still arrive when the app is closed.")
                    .setPositiveButton("Open settings") { _, _ ->
                        for (i in intents) {
                            // Candidates are tried in order and the first that launches ends the
                            // handler. A missing activity throws and moves on to the next. If all
                            // fail, the app's details screen opens instead.
                            try { act.startActivity(i); return@setPositiveButton } catch (e: Exception) {}
                        }
                        try {
                            val s = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            s.data = Uri.parse("package:${act.packageName}")
                            act.startActivity(s)
                        } catch (e: Exception) {}
                    }
                    .setNegativeButton("Later", null)
                    .show()
            } catch (e: Exception) {}
        }

        // Vendor autostart-manager screens, written as "package/activity"
        private fun oemAutostartIntents(): List<Intent> {
            // Lower-casing the manufacturer makes matching case-insensitive; the first branch
            // whose substring matches wins, and an unknown manufacturer gives an empty list.
            val m = Build.MANUFACTURER.lowercase()
            val cls = when {
                m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") ->
                    listOf("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity")
                m.contains("oppo") || m.contains("realme") ->
                    listOf(
                        "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
                        "com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity",
                        "com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity"
                    )
                m.contains("vivo") || m.contains("iqoo") ->
                    listOf(
                        "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                        "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
                    )
                m.contains("huawei") || m.contains("honor") ->
                    listOf(
                        "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                        "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity"
                    )
                m.contains("transsion") || m.contains("tecno") || m.contains("infinix") || m.contains("itel") ->
                    listOf(
                        "com.transsion.phonemaster/com.cyin.himgr.autostart.AutoStartManagerActivity",
                        "com.cyin.himgr/com.cyin.himgr.autostart.AutoStartManagerActivity"
                    )
                m.contains("letv") ->
                    listOf("com.letv.android.letvsafe/com.letv.android.letvsafe.AutobootManageActivity")
                m.contains("asus") ->
                    listOf("com.asus.mobilemanager/com.asus.mobilemanager.entry.FunctionActivity")
                else -> emptyList()
            }
            val out = ArrayList<Intent>()
            for (c in cls) {
                try {
                    // Each entry splits at "/" into package and class. A class beginning with "."
                    // gets the package prepended, so "pkg/.Act" becomes component pkg + "pkg.Act".
                    // An entry without "/" fails at p[1] and is skipped by the catch.
                    val p = c.split("/")
                    var klass = p[1]
                    if (klass.startsWith(".")) klass = p[0] + klass
                    val i = Intent()
                    i.component = ComponentName(p[0], klass)
                    // NEW_TASK is added because the dialog handler may also start these from
                    // outside the activity's own task flow.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    out.add(i)
                } catch (e: Exception) {}
            }
            return out
        }
    }
}
