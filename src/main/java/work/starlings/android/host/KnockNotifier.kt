/*
 * Shows one shade notification for knocks that arrive while the app is in the background, and
 * withdraws it when that no longer holds. start launches a coroutine that combines host state,
 * lobby state and a process-foreground flag, feeds each combined value to the stateful gate, and
 * applies the resulting action. stop cancels that coroutine and applies the gate's reset. Every
 * post and withdrawal uses one notification ID.
 */
package work.starlings.android.host

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import work.starlings.android.MainActivity
import work.starlings.android.R

/**
 * Posts a shade notification when someone knocks at a host's door while the
 * app is not in the foreground, and withdraws it when that no longer holds.
 *
 * [gate] ([KnockNoticeGate]) decides, from the host state, the lobby and the
 * foreground flag, what to do with the shade.
 */
class KnockNotifier(
    private val context: Context,
    private val host: RoomHost,
    private val scope: CoroutineScope,
) {
    /**
     * Non-null while collecting; start returns early on it, so a second start call launches no
     * second collector.
     */
    private var job: Job? = null
    internal val gate = KnockNoticeGate()

    fun start() {
        if (job != null) return
        // True from STARTED upward, so any visible activity of the process counts as foreground.
        val foreground =
            ProcessLifecycleOwner.get().lifecycle.currentStateFlow.map {
                it.isAtLeast(Lifecycle.State.STARTED)
            }
        job =
            scope.launch {
                // combine waits until each of the three flows has emitted once, then re-runs on
                // any change. step must see events in order, because the gate keeps its knock
                // count and posted flag between calls.
                combine(host.state, host.lobby.state, foreground) { hostState, lobby, inForeground ->
                        gate.step(hostState, lobby, inForeground)
                    }
                    .collect { apply(it) }
            }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Clearing job lets a later start launch again. reset also zeros the knock count, so the
        // next room's first knock counts as new.
        apply(gate.reset())
    }

    private fun apply(action: KnockNoticeGate.Action) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        when (action) {
            KnockNoticeGate.Action.Keep -> {}
            KnockNoticeGate.Action.Withdraw -> manager.cancel(NOTIFICATION_ID)
            is KnockNoticeGate.Action.Post -> post(manager, action)
        }
    }

    private fun post(manager: NotificationManager, knock: KnockNoticeGate.Action.Post) {
        // Without the notification permission, nothing is shown.
        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Runs on every post; creating a channel that already exists does not change its
        // importance.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.host_waiting_room),
                NotificationManager.IMPORTANCE_HIGH,
            )
        )

        val open =
            Intent(context, MainActivity::class.java)
                .setAction(ACTION_WAITING_ROOM)
                .putExtra(EXTRA_WAITING_ROOM, true)
                // Reuse the activity if it is already on top.
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_UPDATE_CURRENT makes repeated posts reuse one PendingIntent, carrying the latest
        // extras.
        val tapIntent =
            PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        val builder =
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.host_knock_title, knock.name))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(tapIntent)
                .setAutoCancel(true)
        // A lone waiting guest gets only the title. With 3 waiting, 3 picks the plural form and
        // also fills its placeholder.
        if (knock.waiting > 1) {
            builder.setContentText(
                context.resources.getQuantityString(
                    R.plurals.host_knock_at_door,
                    knock.waiting,
                    knock.waiting,
                )
            )
        }
        // Reusing the ID replaces an earlier notice instead of stacking another.
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    companion object {
        const val ACTION_WAITING_ROOM = "work.starlings.android.WAITING_ROOM"
        const val EXTRA_WAITING_ROOM = "waiting_room"
        private const val CHANNEL = "knocks"
        private const val NOTIFICATION_ID = 0x6b6e
    }
}
