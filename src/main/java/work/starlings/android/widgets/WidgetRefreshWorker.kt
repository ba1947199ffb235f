package work.starlings.android.widgets

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Periodic worker that refreshes the widgets from the stored agenda.
 */
class WidgetRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        WidgetRefresh.run(applicationContext)
        // Success is returned whenever the refresh finishes, so WorkManager never schedules a
        // retry.
        return Result.success()
    }
}
