package work.starlings.android.api

import kotlinx.serialization.Serializable

/**
 * One public event of the workspace: a whole day ([date], [isAllDay]) or a time span
 * ([startsAt], [endsAt]), with where it is and where to sign up.
 */
@Serializable
data class PublicEvent(
    val id: String,
    val title: String,
    val date: String,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val isAllDay: Boolean = false,
    val location: String? = null,
    val signupUrl: String? = null,
)
