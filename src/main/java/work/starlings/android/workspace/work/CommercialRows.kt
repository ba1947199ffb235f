package work.starlings.android.workspace.work

import java.time.LocalDate

/** Rules for the commercial rows of a client. */
internal object CommercialRows {

    /** How many days ahead a renewal counts as soon. */
    internal const val RENEWAL_WINDOW_DAYS = 30L

    /** True for an active row whose renewal falls within [RENEWAL_WINDOW_DAYS]
     *  of [today], or has already passed. */
    fun renewsSoon(isActive: Boolean, renewal: LocalDate?, today: LocalDate): Boolean =
        isActive && renewal != null && !renewal.isAfter(today.plusDays(RENEWAL_WINDOW_DAYS))
}
