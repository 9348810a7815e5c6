package online.evrania.tetekelly

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class App : Application() {
    /** The activity in front: a dialog needs its window, the application context has none. */
    @Volatile private var front: Activity? = null

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) { front = a }
            override fun onActivityPaused(a: Activity) { if (front === a) front = null }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        // Bind API to this device, then keep the line alive for calls.
        Api.deviceId = Store.deviceId(this)
        CallSignalService.start(this)
        // Check for an app update after startup.
        checkForUpdate()
    }

    private fun checkForUpdate() {
        Thread {
            try {
                val info = Api.checkVersion()
                // A missing "version" reads as 0, so a malformed reply never prompts an update.
                val latest = info.optInt("version", 0)
                val current = packageManager.getPackageInfo(packageName, 0).versionCode
                if (latest > current) {
                    val msg = info.optString("message", "A new update is available.")
                    val url = info.optString("url", "https://updates.example/download")
                    // The check runs on a background thread to keep the network call off the main
                    // thread; the dialog must be built on the main looper, over the activity in
                    // front (none in front: no dialog).
                    Handler(Looper.getMainLooper()).post {
                        val ui = front ?: return@post
                        AlertDialog.Builder(
                            ui, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                            .setTitle("Update Available 📲")
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton("Update Now") { _, _ ->
                                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                // Required because the activity is started from the application
                                // context, not from an Activity.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(i)
                            }
                            .setNegativeButton("Later") { _, _ -> }
                            .show()
                    }
                }
            } catch (_: Exception) { /* check failed — stay silent */ }
        }.start()
    }
}
