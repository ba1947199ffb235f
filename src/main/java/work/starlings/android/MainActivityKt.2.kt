package work.starlings.android

import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/// The readable date and time range of this invitation.
@Composable
private fun inviteRange(
    startMs: Long,
    endMs: Long?
): String {
    val locale = LocalConfiguration.current.locales[0]
    val zone = ZoneId.systemDefault()
    val dateFmt = DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "EEEEMMMMd"), locale)
    // Times are always 24-hour, e.g. 14:05, whatever the locale prefers.
    val timeFmt = DateTimeFormatter.ofPattern("HH:mm")
    val start = Instant.ofEpochMilli(startMs).atZone(zone)
    val end = endMs?.let { eMs -> Instant.ofEpochMilli(eMs).atZone(zone) }
    return if (end == null) {
        stringResource(R.string.invite_day_time, dateFmt.format(start), timeFmt.format(start))
    } else {
        // The end is shown as a time only, so its date never appears.
        stringResource(R.string.invite_range, dateFmt.format(start), timeFmt.format(start), timeFmt.format(end))
    }
}

/// The member's current access token, renewed if needed, or null while signed out.
private suspend fun memberToken(account: OwnerAccount): String? {
    if (account.account.value !is Account.SignedIn) return null
    // Renew first, so the token read below is the renewed one.
    account.session.renewIfNeeded()
    return account.session.credentials()?.accessToken
}
