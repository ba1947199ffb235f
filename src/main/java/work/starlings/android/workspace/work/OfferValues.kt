package work.starlings.android.workspace.work

import android.content.res.Resources

import work.starlings.android.R

/** Offer display helpers. */
object OfferValues {
    /**
     * Status label: the localized word for known statuses, else the status with underscores
     * as spaces and its first letter in title case.
     */
    fun statusLabel(r: Resources, status: String): String =
        when (status) {
            "draft" -> r.getString(R.string.work_offer_status_draft)
            "sent" -> r.getString(R.string.work_offer_status_sent)
            "viewed" -> r.getString(R.string.work_offer_status_viewed)
            "accepted" -> r.getString(R.string.work_offer_status_accepted)
            "rejected" -> r.getString(R.string.work_offer_status_rejected)
            "declined" -> r.getString(R.string.work_offer_status_declined)
            "expired" -> r.getString(R.string.work_offer_status_expired)
            else -> status.replace('_', ' ').replaceFirstChar { it.titlecase() }
        }
}
