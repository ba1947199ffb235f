/*
 * Turns a batch of message notices into system notifications. It stops early on an empty list, a
 * missing POST_NOTIFICATIONS grant or no NotificationManager. Otherwise it registers the
 * high-importance channel and posts one notification per notice. The notification tag and group
 * key come from the thread id, and the id comes from the send time in whole seconds.
 */
package work.starlings.android.workspace.team

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import work.starlings.android.MainActivity
import work.starlings.android.R

// Posts one chat notification per message notice, grouped by thread; tapping one opens its workspace path.
object MessageNotifier {
    private const val CHANNEL = "messages"
    private const val GROUP_PREFIX = "meet.message."
    /**
     * Key under which each tap intent carries the notice's path; it is public, so other code can
     * read the extra back with the same key.
     */
    const val EXTRA_PATH = "work.starlings.android.extra.WORKSPACE_PATH"

    fun deliver(context: Context, notices: List<MessageNotice>) {
        if (notices.isEmpty()) return
        val permitted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!permitted) return
        val notifications = context.getSystemService(NotificationManager::class.java) ?: return
        // Registering the same channel id on every delivery is accepted by the platform; an
        // existing channel keeps the importance the user gave it.
        notifications.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.team_messages),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        notices.forEach { notice ->
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_PATH, notice.path)
            // The request code is the thread id's hash, so every notice of one thread maps to the
            // same PendingIntent. FLAG_UPDATE_CURRENT then swaps in the newest path, and earlier
            // notifications of that thread open it too.
            val open = PendingIntent.getActivity(
                context,
                notice.threadId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Tag plus id pick the slot, so two notices of one thread sent in the same second
            // replace each other; sentAtMs 5_500 and 5_900 both give id 5.
            notifications.notify(
                GROUP_PREFIX + notice.threadId,
                (notice.sentAtMs / 1_000).toInt(),
                NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(notice.title ?: context.getString(R.string.team_conversation))
                    .setContentText(notice.body ?: context.getString(R.string.team_new_message))
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setGroup(GROUP_PREFIX + notice.threadId)
                    .setWhen(notice.sentAtMs)
                    .setShowWhen(true)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }
}
