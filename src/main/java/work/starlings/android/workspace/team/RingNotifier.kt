package work.starlings.android.workspace.team

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import work.starlings.android.MainActivity
import work.starlings.android.R

/// Posts the incoming-ring notice into the notification shade on a
/// high-importance channel. Only with POST_NOTIFICATIONS granted: without
/// it there's nothing to post.
object RingNotifier {
    private const val CHANNEL = "rings"
    private const val TAG = "meet.ring"

    fun deliver(context: Context, notice: RingNotice) {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        // Without the permission the notice is dropped, not queued.
        if (!granted) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Android ignores re-creating an existing channel, so registering on every delivery is
        // harmless. Once created, the user controls its importance.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.tab_team),
                NotificationManager.IMPORTANCE_HIGH,
            )
        )
        val title = when {
            notice.isAgentAsk -> context.getString(R.string.team_ring_agent_start, notice.callerName)
            notice.isCall -> context.getString(R.string.team_ring_call, notice.callerName)
            else -> context.getString(R.string.team_ring_wave, notice.callerName)
        }
        // Calls and agent-starts are answered in the app; a wave names the
        // room when there is one.
        val text = when {
            notice.isAgentAsk || notice.isCall -> context.getString(R.string.ring_answer_in_team)
            notice.roomSlug != null -> context.getString(R.string.ring_their_room, notice.roomSlug)
            else -> context.getString(R.string.ring_asked_in_team)
        }
        // Tapping opens MainActivity; with a join link it is opened as a
        // VIEW of that link.
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // setAction and setData change this same intent in place. Without a join link it stays a
        // plain launch of MainActivity.
        notice.joinUrl?.let {
            intent
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(it))
        }
        // FLAG_IMMUTABLE is required from Android 12. FLAG_UPDATE_CURRENT refreshes a matching
        // pending intent rather than reusing stale contents.
        val pending = PendingIntent.getActivity(
            context, TAG.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The fixed tag and id mean a newer ring replaces the shown one instead of stacking.
        // withdraw cancels the same pair.
        nm.notify(
            TAG, 0,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(
                    if (notice.isCall || notice.isAgentAsk) NotificationCompat.CATEGORY_CALL
                    else NotificationCompat.CATEGORY_MESSAGE
                )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build(),
        )
    }

    /// Removes the ring notification from the shade.
    fun withdraw(context: Context) {
        // Must use the same tag and id as deliver, or the entry stays in the shade.
        context.getSystemService(NotificationManager::class.java)?.cancel(TAG, 0)
    }
}
