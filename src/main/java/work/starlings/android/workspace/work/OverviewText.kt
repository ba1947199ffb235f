package work.starlings.android.workspace.work

import android.content.res.Resources
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Currency
import java.util.Locale
import work.starlings.android.R
import work.starlings.android.ThreadMarkdown
import work.starlings.contracts.CrmDecision
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmInteraction
import work.starlings.contracts.CrmLicense
import work.starlings.contracts.CrmOffer
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectDetailWireRelationshipsItem
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.DecisionSource
import work.starlings.contracts.GoalStatus
import work.starlings.contracts.KindNames
import work.starlings.contracts.Pipeline

/**
 * The short text lines that describe CRM records: goals, decisions, interactions, offers, licenses
 * and the subject itself.
 */
internal object OverviewText {

    /**
     * A date from the wire, rendered as a day ([WorkFormat.day]); null when it does not parse.
     */
    fun day(wire: String?): String? = TaskDates.parse(wire?.trim())?.let(WorkFormat::day)

    /**
     * A goal's line: when it is due (marked late), where it stands, who owns it.
     */
    fun goal(r: Resources, goal: CrmGoal, today: LocalDate): String =
        listOfNotNull(
            day(goal.targetDate)?.let { if (Goals.isLate(goal, today)) r.getString(R.string.work_late_day, it) else it },
            when (goal.status) {
                // Only a met or dropped goal shows a status; any other status adds nothing to the
                // line.
                GoalStatus.MET -> r.getString(R.string.work_goal_met)
                GoalStatus.DROPPED -> r.getString(R.string.work_goal_dropped)
                else -> null
            },
            goal.ownerName,
        ).joinToString(" · ")

    /**
     * A decision's line: when it was taken, by whom, from which module, and the goal it serves when it
     * names one that exists.
     */
    fun decision(r: Resources, decision: CrmDecision, goals: List<CrmGoal>): String =
        listOfNotNull(
            day(decision.decidedAt),
            decision.decidedByName,
            decision.sourceRef
                ?.takeIf { decision.source == DecisionSource.AGENT }
                ?.let { r.getString(R.string.work_via, it) },
            // A goal id that matches no goal shows nothing.
            decision.goalId?.let { id -> goals.firstOrNull { it.id == id }?.title },
        ).joinToString(" · ")

    /**
     * An interaction's title as plain text, falling back to the generic label when it is blank.
     */
    fun interactionTitle(r: Resources, interaction: CrmInteraction): String =
        ThreadMarkdown.plainText(interaction.title).trim()
            .ifEmpty { r.getString(R.string.work_untitled_interaction) }

    /** The label for an interaction's type; an unknown type reads as a note. */
    fun interactionType(r: Resources, type: String): String = when (type) {
        "email" -> r.getString(R.string.work_email)
        "call" -> r.getString(R.string.work_ix_call)
        "meeting" -> r.getString(R.string.work_kind_meeting)
        "web" -> r.getString(R.string.work_ix_web)
        else -> r.getString(R.string.work_ix_note)
    }

    /**
     * An interaction's line: whether it came from the lead, its type, when and how long it lasted,
     * who was on it (the first three, then a count of the rest) and its status.
     */
    fun interaction(r: Resources, names: KindNames, interaction: CrmInteraction): String =
        buildList {
            if (interaction.fromLead == true) {
                add(r.getString(R.string.work_from_the_lead, SubjectKindNames.mid(names.lead.singular)))
            }
            add(interactionType(r, interaction.type.value))
            // The time it occurred wins; the creation time is used only when that is missing or
            // does not parse.
            listOf(interaction.occurredAt, interaction.createdAt)
                .firstNotNullOfOrNull { TaskDates.parse(it?.trim()) }
                ?.let { add(WorkFormat.dateTime(it)) }
            // The minutes go to the format as an Int.
            interaction.durationMinutes?.let { add(r.getString(R.string.work_n_min, it.toInt())) }
            // No name and no address, no contact worth naming.
            val people = interaction.contacts
                .mapNotNull { person -> person.name?.trim()?.takeIf { it.isNotEmpty() } ?: person.email }
            // No contacts left after the filter adds nothing, not an empty entry.
            if (people.isNotEmpty()) {
                val head = people.take(3).joinToString(", ")
                // Five people read as "A, B, C +2"; exactly three show all three with no count.
                add(if (people.size > 3) "$head +${people.size - 3}" else head)
            }
            // The status, with its first letter capitalised.
            interaction.status?.takeIf { it.isNotEmpty() }?.let {
                add(it.replaceFirstChar(Char::titlecase))
            }
        }.joinToString(" · ")

    /**
     * The facts the subject card leads with: the stage, how much of its checklist is checked, the
     * dates, the link and the description or notes, with an organization's industry first. Empty
     * lines are left out.
     */
    fun about(
        r: Resources,
        kind: CrmSubjectKind,
        detail: CrmSubjectDetailWire,
        pipelines: List<Pipeline>,
    ): List<String> {
        // This flag decides both whether the link is shown and whether the description or the
        // notes are used.
        val projectOrOrganization = kind == CrmSubjectKind.PROJECT || kind == CrmSubjectKind.ORGANIZATION
        val stage = SubjectPipelines.label(pipelines, kind, detail.pipelineId, detail.status)
        // A stage with no label falls back to the raw status; if that is null too, the final
        // filter drops it.
        val lines = mutableListOf<String?>(stage.ifEmpty { detail.status })
        // How many of the stage's checklist items are checked.
        val checklist = SubjectPipelines.checklist(pipelines, kind, detail.pipelineId, detail.status)
        if (checklist.isNotEmpty()) {
            // Reads as checked out of total, e.g. 2 of 5 items checked.
            lines += r.getString(R.string.work_n_checked, StageChecklist.count(checklist, detail.characteristics), checklist.size)
        }
        // Both dates give "start → end"; only one gives that date alone, with no arrow; none gives
        // null, which the final filter drops.
        lines += listOfNotNull(day(detail.startDate), day(detail.endDate)).joinToString(" → ").ifEmpty { null }
        if (projectOrOrganization) {
            detail.url?.takeIf { it.isNotEmpty() }?.let(lines::add)
        }
        // Projects and organizations keep a description, other kinds notes; cut to 180 characters.
        (if (projectOrOrganization) detail.description else detail.notes)
            ?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { lines += it.take(180) }
        if (kind == CrmSubjectKind.ORGANIZATION) {
            // Inserted at index 0 after everything else is added, so the industry leads; moving
            // this earlier would let later lines be added before it in the list, but it would
            // still be first only if inserted last.
            detail.industry?.takeIf { it.isNotEmpty() }?.let { lines.add(0, it) }
        }
        // This also drops an empty status used as the stage fallback.
        return lines.filterNotNull().filter { it.isNotEmpty() }
    }

    /** An offer's title, falling back to the untitled label when it is blank. */
    fun offerTitle(r: Resources, offer: CrmOffer): String =
        offer.title?.trim()?.takeIf { it.isNotEmpty() }
            ?: r.getString(R.string.work_untitled_offer)

    /**
     * An offer's line: where it stands, whether it has unsent changes, its amount and until when it
     * is valid.
     */
    fun offer(r: Resources, offer: CrmOffer): String =
        listOfNotNull(
            offer.status?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { OfferValues.statusLabel(r, it) },
            if (offer.hasUnsentChanges == true) r.getString(R.string.work_offer_unsent) else null,
            offerAmount(offer),
            day(offer.validUntil)?.let { r.getString(R.string.work_valid_until, it) },
        ).joinToString(" · ")

    /**
     * A license's title: its product, then its plan when it names one; the generic label when the
     * product is missing.
     */
    fun licenseTitle(r: Resources, license: CrmLicense): String {
        val product = license.product?.trim()?.takeIf { it.isNotEmpty() } ?: return r.getString(R.string.work_license)
        // A product without a known name gives the generic label, and the plan is then ignored.
        val named = LicenseText.product(r, product) ?: return r.getString(R.string.work_license)
        val plan = license.planType?.trim()?.takeIf { it.isNotEmpty() }?.let { LicenseText.plan(r, it) }
        // A plan without a known label is left out rather than shown raw.
        return if (plan == null) named else "$named · $plan"
    }

    /**
     * A license's line: how many seats it stands for, what it costs, when it renews, and whether it
     * is inactive.
     */
    fun license(r: Resources, license: CrmLicense): String =
        listOfNotNull(
            license.seats?.let { seats ->
                r.getQuantityString(R.plurals.work_n_seats, seats.toInt(), seats.toInt())
            },
            licenseAmount(license),
            day(license.renewalDate)?.let { r.getString(R.string.work_renews_on, it) },
            if (!license.isActive) r.getString(R.string.work_inactive) else null,
        ).joinToString(" · ")

    /**
     * The labels of the given relationships, in the order of the known values, or null when none of
     * them has a label.
     */
    fun relationships(
        values: List<CrmSubjectDetailWireRelationshipsItem>?,
        label: (CrmSubjectDetailWireRelationshipsItem) -> String?,
    ): String? {
        // As a set, duplicates count once; the order comes from the known list, not the input, and
        // values outside it never show.
        val present = (values ?: emptyList()).toSet()
        val lines = CrmSubjectDetailWireRelationshipsItem.known
            .filter { it in present }
            .mapNotNull(label)
            .joinToString(" · ")
        // No labels at all gives null, not an empty string.
        return lines.ifEmpty { null }
    }

    /**
     * The money an offer stands for, in its currency (EUR when it names none), or null when it states
     * none.
     */
    fun offerAmount(offer: CrmOffer): String? =
        offer.totalAmount?.let { money(it, offer.currency?.trim()?.takeIf(String::isNotEmpty) ?: "EUR") }

    /**
     * The money a license costs, in EUR, or null when it states none.
     */
    fun licenseAmount(license: CrmLicense): String? =
        license.amountEur?.let { money(it, "EUR") }

    /**
     * Whether a license is still active and its renewal date is near ([CommercialRows.renewsSoon]),
     * judged against [today].
     */
    fun renewsSoon(license: CrmLicense, today: LocalDate): Boolean =
        CommercialRows.renewsSoon(license.isActive, TaskDates.day(license.renewalDate?.trim()), today)

    /**
     * Same formatting as offerAmount, for a value and currency code already in hand.
     */
    fun offerMoney(value: Double, currency: String): String = money(value, currency)

    private fun money(value: Double, currency: String): String =
        try {
            NumberFormat.getCurrencyInstance().apply {
                // Locale.ROOT keeps the upper-casing independent of the device language, so a code
                // such as "eur" always becomes "EUR".
                this.currency = Currency.getInstance(currency.uppercase(Locale.ROOT))
            }.format(value)
        } catch (e: Throwable) {
            // Not a currency code: the number, without a made-up symbol.
            "${NumberFormat.getNumberInstance().format(value)} $currency"
        }

    /**
     * The subject's work: how many tasks are open, how many are overdue, and for a project whether
     * it has a repository.
     */
    fun work(r: Resources, kind: CrmSubjectKind, openTasks: Int, overdue: Int, hasRepo: Boolean): List<String> =
        buildList {
            // Added even when there are no open tasks; the plural form is chosen by the count.
            add(r.getQuantityString(R.plurals.work_open_tasks_n, openTasks, openTasks))
            // Overdue tasks are named only when there is at least one.
            if (overdue > 0) add(r.getString(R.string.work_n_overdue, overdue))
            // The repository line exists only for projects, with or without a repository.
            if (kind == CrmSubjectKind.PROJECT) {
                add(
                    r.getString(
                        if (hasRepo) R.string.work_ctx_repo else R.string.work_ctx_no_repo,
                    ),
                )
            }
        }
}
