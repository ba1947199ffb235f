package work.starlings.android

import java.time.Instant
import java.time.OffsetDateTime
import work.starlings.contracts.StarlingsMintedBookingProjection
import work.starlings.contracts.StarlingsMintedBookingProjectionStatus

/**
 * Qué mostrar de una entrada de invitación a partir de la proyección de booking minteada;
 * [Card.Expired] cubre cualquier estado distinto de agendado y un fin ya pasado.
 */
object BookingInvite {
    /** Proyección cancelada, sin ningún otro dato. */
    val EXPIRED = StarlingsMintedBookingProjection(status = StarlingsMintedBookingProjectionStatus.CANCELLED)

    /** Card slice shown for the matched booking. */
    sealed interface Card {
        /**
         * Booking is live and not yet over. [startsAtMs]/[endsAtMs] are epoch millis, or
         * null when the projection has no parseable bound.
         */
        data class Scheduled(
            val title: String?,
            val subject: String?,
            val startsAtMs: Long?,
            val endsAtMs: Long?,
        ) : Card

        /** Booking is over / unavailable. */
        data object Expired : Card
    }

    /**
     * The invited guest's identity on a scheduled booking. Null when the booking is not
     * scheduled or carries neither a name nor an email.
     */
    fun invitedIdentity(p: StarlingsMintedBookingProjection): Identity? {
        val name = p.guestName.orEmpty().trim()
        val email = p.guestEmail.orEmpty().trim()
        if (p.status != StarlingsMintedBookingProjectionStatus.SCHEDULED) return null
        // Null only when both are empty; a name without an email, or an email without a name,
        // still yields an identity.
        return if (name.isEmpty() && email.isEmpty()) null else Identity(name, email)
    }

    /** The trimmed guest name/email of a booking; either may be empty. */
    data class Identity(
        val name: String,
        val email: String,
    )

    fun applied(
        name: String,
        email: String,
        next: Identity,
    ): Pair<String, String> {
        val nextName = GuestEntry.normalizedName(next.name).ifEmpty { name }
        val nextEmail = GuestEntry.normalizedEmail(next.email).ifEmpty { email }
        return nextName to nextEmail
    }

    /**
     * The card for a booking projection: [Card.Expired] unless it is scheduled and its end
     * has not passed.
     */
    fun card(
        p: StarlingsMintedBookingProjection,
        nowMs: Long,
    ): Card {
        // Any status other than scheduled, including the cancelled EXPIRED projection, is expired
        // whatever its times.
        if (p.status != StarlingsMintedBookingProjectionStatus.SCHEDULED) {
            return Card.Expired
        }
        // An end that does not parse counts as missing, so the booking stays scheduled.
        val endsAtMs = p.endsAt?.let { parse(it) }
        // A booking whose scheduled end has passed is over. A missing end is unknown, not ended.
        val ended = endsAtMs != null && endsAtMs < nowMs
        if (ended) return Card.Expired
        return Card.Scheduled(
            title = p.title?.trim()?.takeIf { it.isNotEmpty() },
            subject = p.subject?.trim()?.takeIf { it.isNotEmpty() },
            startsAtMs = p.startsAt?.let(::parse),
            endsAtMs = endsAtMs,
        )
    }

    /** Parse an ISO timestamp to epoch millis, or null when it does not parse. */
    private fun parse(iso: String): Long? = runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
        .getOrElse { runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull() }
}
