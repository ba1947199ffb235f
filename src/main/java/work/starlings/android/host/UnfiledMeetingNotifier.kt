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

import java.util.concurrent.CancellationException

import work.starlings.android.MainActivity
import work.starlings.android.R
import work.starlings.contracts.MeetingCategoryResponse

/**
 * Posts a silent notification asking the host to file a meeting whose filing calls for a nudge.
 */
object UnfiledMeetingNotifier {
	private const val CHANNEL = "meetings.unfiled"
	private const val TAG = "meet.unfiled"

	/** The tap's extras: which meeting's filing MainActivity opens. */
	const val EXTRA_ROOM = "filing_room"
	const val EXTRA_MEETING = "filing_meeting"

	/** Fetches the filing of [meetingId] and asks, if it still waits to be filed. */
	suspend fun deliverIfUnfiled(
		context: Context,
		api: MeetingOwnerApi,
		room: String,
		meetingId: String,
	) {
		// A failed lookup counts as no filing at all.
		val filing: MeetingCategoryResponse? = try {
			api.category(room, meetingId)
		} catch (e: CancellationException) {
			// Cancellation is rethrown so a cancelled caller stops here rather than being read as
			// a failed lookup.
			throw e
		} catch (e: Exception) {
			null
		}
		if (!MeetingFiling.nudges(filing)) return
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
			!= PackageManager.PERMISSION_GRANTED
		) return

		val nm = context.getSystemService(NotificationManager::class.java) ?: return
		// Creating an existing channel again is allowed; Android keeps the user's settings for it.
		nm.createNotificationChannel(
			NotificationChannel(CHANNEL, context.getString(R.string.unfiled_title),
				NotificationManager.IMPORTANCE_LOW),
		)
		// A fixed request code keeps a single pending intent, which FLAG_UPDATE_CURRENT refreshes.
		val tap = PendingIntent.getActivity(
			context,
			TAG.hashCode(),
			Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(EXTRA_ROOM, room).putExtra(EXTRA_MEETING, meetingId),
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
		)
		// A fixed tag and id 0 mean a later nudge replaces the earlier one instead of stacking.
		nm.notify(
			TAG, 0,
			NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(context.getString(R.string.unfiled_title))
				.setContentText(context.getString(R.string.unfiled_body))
				.setSilent(true)
				.setContentIntent(tap)
				.setAutoCancel(true)
				.build(),
		)
	}
}
