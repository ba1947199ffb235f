package work.starlings.android.widgets

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import work.starlings.android.Account
import work.starlings.android.StarlingsApp
import java.util.concurrent.TimeUnit

object WidgetRefresh {
    /**
     * One unique work name shared by now, ensure and run, so all three act on a single chain and
     * never stack parallel refreshes.
     */
    private const val WORK = "work.starlings.android.widgets.refresh"

    // Every widget the user might have placed. Enqueued work is shared, so
    // querying all of them and only doing work when one exists keeps the app
    // idle until a placement exists.
    private fun widgets(): List<GlanceAppWidget> =
        listOf(NextMeetingWidget(), TodayAgendaWidget(), TodayWorkWidget())

    /**
     * Repaints every widget now and reschedules the next routine refresh.
     * Called by the account watchers in [watch].
     */
    fun now(context: Context) = enqueue(context, delayMs = 0, ExistingWorkPolicy.REPLACE)

    /**
     * Ensures the background chain is alive without moving its deadline;
     * `APPEND_OR_REPLACE` in [run] owns the routine deadline moves.
     */
    fun ensure(context: Context) = enqueue(context, delayMs = 0, ExistingWorkPolicy.KEEP)

    private fun enqueue(context: Context, delayMs: Long, policy: ExistingWorkPolicy) {
        val request = OneTimeWorkRequest.Builder(WidgetRefreshWorker::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(WORK, policy, request)
    }

    /**
     * Stamps and repaints every placed widget, then schedules the next refresh.
     */
    internal suspend fun run(context: Context) {
        val glance = GlanceAppWidgetManager(context)
        val placed = widgets().filter { glance.getGlanceIds(it::class.java).isNotEmpty() }
        // Nothing placed: go fully idle. No repaint, no next refresh scheduled, so no
        // background ticks until the user adds a widget.
        if (placed.isEmpty()) return

        // Same tick as the cadence arithmetic below so both derive from one
        // clock read.
        val now = System.currentTimeMillis()
        // Walk the placements directly, stamping the tick into each id's own
        // Glance state and then repainting that id.
        for (widget in placed) {
            // Ids are fetched again per widget class, so a placement added after the filter above
            // is still stamped.
            for (id in glance.getGlanceIds(widget::class.java)) {
                updateAppWidgetState(context, id) { it[WIDGET_TICK] = now }
                widget.update(context, id)
            }
        }
        // Schedule the next refresh from the stored agenda, appended behind this
        // in-flight work.
        val account = (context.applicationContext as StarlingsApp).account
        val agenda = WidgetStore.agenda(context, account)
        // With no stored agenda the meetings list is empty, so nextRefresh still yields a deadline
        // and the chain continues.
        val next = WidgetAgenda.nextRefresh(now, agenda?.meetings.orEmpty())
        // REPLACE here would cancel this running worker. APPEND_OR_REPLACE queues the next refresh
        // behind it, or starts a new chain if the existing one failed or was cancelled.
        enqueue(context, delayMs = next - now, ExistingWorkPolicy.APPEND_OR_REPLACE)
    }

    /**
     * Repaints the widgets and reschedules the background chain when sign-in or
     * the account selection changes, and clears the stored snapshot on sign-out
     * and on every account change. Register once, from the main thread.
     */
    fun watch(app: StarlingsApp) {
        // Main.immediate runs these synchronously up to the first suspension point.
        val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.Main.immediate,
        )
        // Sign-in state: only transitions between signed-in and not count;
        // signing out clears the snapshot.
        scope.launch {
            app.accounts
                .flatMapLatest { it.account }
                .distinctUntilChanged { a, b -> (a is Account.SignedIn) == (b is Account.SignedIn) }
                .drop(1) // this process's first snapshot — adoption, not a transition
                .collect { signedIn ->
                    if (signedIn !is Account.SignedIn) WidgetStore.clear(app)
                    // Signing in repaints without clearing, because there is no previous account's
                    // snapshot to remove.
                    now(app)
                }
        }
        // Any account change after the first snapshot: clear and repaint.
        scope.launch {
            // Every emission after the first clears the snapshot, so widgets never show another
            // account's data.
            app.accounts
                .drop(1)
                .collect {
                    WidgetStore.clear(app)
                    now(app)
                }
        }
    }
}
