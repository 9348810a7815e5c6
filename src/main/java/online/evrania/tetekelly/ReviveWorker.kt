/*
 * Each run calls CallSignalService.start and always reports success, so no run counts as failed.
 */
package online.evrania.tetekelly

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Periodic work that brings the signal service back after the system stopped it. */
class ReviveWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        CallSignalService.start(applicationContext)
        return Result.success()
    }
}
