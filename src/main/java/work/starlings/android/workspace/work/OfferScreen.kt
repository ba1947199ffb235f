/*
 * Shows one offer in a full-screen dialog. A LaunchedEffect keyed on the current id and a retry
 * counter fetches the offer. Every write (duplicate, accept, reject) goes through the local act
 * helper, whose answer replaces the shown response and may move the screen to another offer id.
 * OfferBody lays that response out in folds, and each fold's open or closed state is kept in
 * shared preferences under its key. Version reading and the accept form keep their own local
 * state, and load, write and version errors are held apart.
 */
package work.starlings.android.workspace.work

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.api.SubjectRoutes
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkFoldTitle
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.OfferDecision
import work.starlings.contracts.OfferDecisionAccept
import work.starlings.contracts.OfferDecisionReject
import work.starlings.contracts.OfferDuplicate
import work.starlings.contracts.OfferHeaderNextSend
import work.starlings.contracts.OfferLine
import work.starlings.contracts.OfferResponse
import work.starlings.contracts.OfferResponseBuyer
import work.starlings.contracts.OfferVersionResponse

/**
 * Full-screen detail of one offer: loads it, shows its folds, and replaces the
 * detail with the answer of every write.
 */
@Composable
fun OfferScreen(store: WorkStore, offerId: String, onDismiss: () -> Unit, onChanged: () -> Unit) {
	val c = Starlings.colors
	val resources = LocalContext.current.resources
	val scope = rememberCoroutineScope()
	// Starts from offerId, but each successful write sets it to the id in the answer, so a
	// duplicate switches the screen to the new offer.
	var currentId by remember { mutableStateOf(offerId) }
	var data by remember { mutableStateOf<OfferResponse?>(null) }
	var loadError by remember { mutableStateOf<String?>(null) }
	var error by remember { mutableStateOf<String?>(null) }
	var busy by remember { mutableStateOf(false) }
	// Only the retry button bumps this; any change restarts the load effect even when the id is
	// unchanged.
	var attempt by remember { mutableStateOf(0) }

	// Restarts when currentId or attempt changes, cancelling a call still running. data is not
	// cleared first, so the previous detail stays on screen while the new one loads.
	LaunchedEffect(currentId, attempt) {
		loadError = null
		try {
			data = store.client.call(SubjectRoutes.offer(currentId))
		} catch (e: Exception) {
			// Rethrown so that a restart or leaving the composition ends the coroutine instead of
			// showing up as a load error.
			if (e is CancellationException) throw e
			loadError = e.workMessage()
		}
	}

	/** Runs one write; the answer replaces the detail. */
	fun act(action: suspend () -> OfferResponse) {
		// Set before launching so every write button is disabled at once, and a stale write error
		// disappears.
		busy = true
		error = null
		scope.launch {
			try {
				data = action()
				// When the answer carries a different id, as after a duplicate, the change
				// restarts the load effect for that id; when it is the same id, no reload follows.
				currentId = data!!.offer.id
				// Runs only after a successful write.
				onChanged()
			} catch (e: Exception) {
				if (e is CancellationException) throw e
				error = e.workMessage()
			} finally {
				// Clears busy on success, failure and cancellation alike.
				busy = false
			}
		}
	}

	// The fallback title also shows while nothing has loaded.
	val offer = data?.offer?.title?.takeIf(String::isNotBlank)
		?: resources.getString(R.string.work_untitled_offer)

	// Platform width is turned off and decorFitsSystemWindows is false so the dialog fills the
	// screen; imePadding on the column keeps content above the keyboard.
	Dialog(
		onDismissRequest = onDismiss,
		properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
	) {
		Column(Modifier.fillMaxSize().background(c.canvas).imePadding()) {
			Box(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp)) {
				Box(Modifier.align(Alignment.CenterStart)) {
					WorkIconButton(Icons.Filled.Close, stringResource(R.string.work_close), onDismiss)
				}
				// The 56dp side padding keeps the centred title clear of the close button at the
				// start.
				Text(
					offer,
					Modifier.align(Alignment.Center).padding(horizontal = 56.dp),
					color = c.primary,
					maxLines = 1,
					style = StarlingsType.body.copy(fontWeight = FontWeight.SemiBold),
				)
			}
			Column(
				Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
				verticalArrangement = Arrangement.spacedBy(16.dp),
			) {
				// Copied into a local val so the when branch can smart-cast the delegated state.
				val open = data
				// Data takes priority over loadError. A failed reload after an earlier success
				// still shows the old detail, and the placeholder appears only while nothing has
				// loaded and no error is set.
				when {
					open != null -> OfferBody(
						store,
						open,
						busy,
						error,
						onDuplicate = { act { store.client.call(SubjectRoutes.duplicateOffer(currentId, OfferDuplicate())) } },
						onDecide = { decision -> act { store.client.call(SubjectRoutes.recordOfferDecision(currentId, decision)) } },
					)
					// Retry bumps attempt, which restarts the load effect.
					loadError != null -> WorkErrorNotice(loadError ?: "", stringResource(R.string.work_retry), onRetry = { attempt++ })
					else -> WorkPlaceholderRows()
				}
			}
		}
	}
}

/**
 * Emits its sections straight into the caller's scrolling column. The two write callbacks come
 * from OfferScreen and target its currentId, not response.offer.id.
 */
@Composable
private fun OfferBody(
	store: WorkStore,
	response: OfferResponse,
	busy: Boolean,
	error: String?,
	onDuplicate: () -> Unit,
	onDecide: (OfferDecision) -> Unit,
) {
	val context = LocalContext.current
	val resources = context.resources
	val offer = response.offer

	// Header block: status, the unsent notice, the recipient and validity.
	WorkSection {
		OfferValue(resources.getString(R.string.work_offer_status), OfferValues.statusLabel(resources, offer.shownStatus))
		if (offer.hasUnsentChanges) WorkNote(resources.getString(R.string.work_offer_unsent))
		offer.recipientEmail?.takeIf(String::isNotBlank)?.let {
			OfferValue(resources.getString(R.string.work_offer_for), it)
		}
		// When OverviewText.day gives null for the date, the validity row is left out.
		OverviewText.day(offer.validUntil)?.let {
			OfferValue(resources.getString(R.string.work_offer_valid_until), it)
		}
	}

	// Fold keys are fixed strings, so a fold closed on one offer is also closed on every other
	// offer.
	OfferFold("lines", resources.getString(R.string.work_offer_lines)) {
		if (response.lines.isEmpty()) WorkNote(resources.getString(R.string.work_offer_no_lines))
		response.lines.forEachIndexed { index, line ->
			if (index > 0) WorkDivider()
			// Every row gets the currency from the totals, which decides whether a second price
			// line appears.
			OfferLineRow(line, response.totals.currency)
		}
	}

	OfferFold("totals", resources.getString(R.string.work_offer_totals)) {
		OfferTotals(response)
	}

	// With no versions, the fold is left out entirely.
	if (response.versions.isNotEmpty()) {
		OfferFold("versions", resources.getString(R.string.work_offer_versions)) {
			OfferVersions(store, response)
		}
	}

	// Buyer block, shown only when the buyer left details.
	response.buyer?.takeIf { it.hasDetails() }?.let { buyer ->
		OfferFold("buyer", resources.getString(R.string.work_offer_from_buyer)) {
			OfferBuyerDetails(buyer)
		}
	}

	OfferFold("actions", resources.getString(R.string.work_offer_actions)) {
		Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
			// The share button appears only when the offer has a link.
			offer.link?.let { link ->
				BorderedButton(
					resources.getString(R.string.work_offer_share_link),
					{
						val send = Intent(Intent.ACTION_SEND)
							.setType("text/plain")
							.putExtra(Intent.EXTRA_TEXT, link)
						// runCatching drops any failure from startActivity, so the tap then does
						// nothing instead of ending the screen with an exception.
						runCatching { context.startActivity(Intent.createChooser(send, null)) }
					},
					Modifier.fillMaxWidth(),
				)
			}
			// Disabled while busy, like every write button.
			BorderedButton(
				resources.getString(R.string.work_offer_duplicate),
				onDuplicate,
				Modifier.fillMaxWidth(),
				enabled = !busy,
			)
			OfferDecisionControls(response, busy, onDecide)
			// Only write errors show here; load errors replace the whole body instead.
			if (error != null) WorkErrorNotice(error)
		}
	}
}

/**
 * Reads "offer.fold.<key>" from the "work" preferences, defaulting to open. Toggling flips the
 * state and writes it back with apply. remember(key) re-reads the stored value when the key
 * changes. A folded section does not compose its content at all, so any remembered state inside it
 * is lost.
 */
@Composable
fun OfferFold(key: String, title: String, content: @Composable ColumnScope.() -> Unit) {
	val context = LocalContext.current
	val preferences = remember { context.getSharedPreferences("work", Context.MODE_PRIVATE) }
	val folded = remember(key) {
		mutableStateOf(preferences.getBoolean("offer.fold.$key", false))
	}
	WorkSection(title = {
		WorkFoldTitle(
			title,
			folded.value,
			stringResource(R.string.work_folded),
			stringResource(R.string.work_open),
			onToggle = {
				folded.value = !folded.value
				preferences.edit().putBoolean("offer.fold.$key", folded.value).apply()
			},
		)
	}) {
		if (!folded.value) content()
	}
}

/**
 * A billing field counts even when it holds an empty string; only null leaves it out.
 */
private fun OfferResponseBuyer.hasDetails() =
	billingContactEmail != null ||
		billingPoNumber != null ||
		billingVatId != null ||
		inputs.isNotEmpty()

@Composable
private fun OfferBuyerDetails(buyer: OfferResponseBuyer) {
	val c = Starlings.colors
	val resources = LocalContext.current.resources
	// Rows keep a fixed order: billing e-mail, PO number, VAT id, then each input in list order.
	val rows = buildList {
		buyer.billingContactEmail?.let { add(resources.getString(R.string.work_offer_billing_email) to it) }
		buyer.billingPoNumber?.let { add(resources.getString(R.string.work_offer_po_number) to it) }
		buyer.billingVatId?.let { add(resources.getString(R.string.work_offer_vat_id) to it) }
		// The buyer's answers to the offer's inputs, label and value.
		buyer.inputs.forEach { add(it.label to it.value) }
	}
	// Lets the user select and copy the buyer's values.
	SelectionContainer {
		Column(Modifier.fillMaxWidth()) {
			rows.forEach { (label, value) ->
				Column(
					Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
					verticalArrangement = Arrangement.spacedBy(2.dp),
				) {
					Text(label, color = c.secondary, style = StarlingsType.footnote)
					Text(value, color = c.primary, style = StarlingsType.footnote)
				}
			}
		}
	}
}

@Composable
private fun OfferValue(label: String, value: String, strong: Boolean = false) {
	val c = Starlings.colors
	Row(
		Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
		horizontalArrangement = Arrangement.spacedBy(12.dp),
		verticalAlignment = Alignment.Top,
	) {
		Text(label, Modifier.weight(1f), color = c.secondary, style = StarlingsType.footnote)
		Text(
			value,
			color = c.primary,
			style = StarlingsType.footnote.copy(fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal),
		)
	}
}

/**
 * Puts the quantity before the name and marks optional lines. The first price is always EUR, with
 * a second line in the offer currency when that differs.
 */
@Composable
private fun OfferLineRow(line: OfferLine, currency: String) {
	val c = Starlings.colors
	val resources = LocalContext.current.resources
	var name = line.name?.takeIf(String::isNotBlank) ?: resources.getString(R.string.work_offer_untitled_line)
	// A whole quantity prints without a fraction, so 3.0 gives "3 × Name" and 1.5 gives
	// "1.5 × Name"; a quantity of 1.0 shows the bare name.
	val quantity = line.quantity.toLong().let { if (it.toDouble() == line.quantity) it.toString() else line.quantity.toString() }
	// Only an exact 1.0 is left off. For example, 0.0 still gives "0 × Name".
	if (line.quantity != 1.0) name = "$quantity × $name"
	Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
		Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
			val title = if (line.isOptional) resources.getString(R.string.work_offer_line_optional, name) else name
			Text(title, Modifier.weight(1f), color = c.primary, style = StarlingsType.footnote)
			// The main price is always line.price formatted as EUR, whatever the currency argument
			// is.
			Text(OverviewText.offerMoney(line.price, "EUR"), color = c.primary, style = StarlingsType.footnote)
		}
		// The price in the offer's own currency, when that isn't EUR.
		if (currency != "EUR") {
			Text(OverviewText.offerMoney(line.displayPrice, currency), color = c.secondary, style = StarlingsType.footnote)
		}
		// Skipped when blank or when hideDescription is set, and cut to three lines.
		line.description?.takeIf { it.isNotBlank() && !line.hideDescription }?.let {
			Text(it, color = c.secondary, style = StarlingsType.footnote, maxLines = 3)
		}
	}
}

@Composable
private fun OfferTotals(response: OfferResponse) {
	// Subtotal and total always show. Discount, tax, optional and recurring rows show only when
	// their EUR amount is above zero.
	val resources = LocalContext.current.resources
	val totals = response.totals
	val eur = { amount: Double -> OverviewText.offerMoney(amount, "EUR") }
	// Whole percentages print without a fraction.
	val trimmed = { value: Double ->
		val whole = value.toLong()
		if (value == whole.toDouble()) whole.toString() else value.toString()
	}
	OfferValue(resources.getString(R.string.work_offer_subtotal), eur(totals.subtotalEur))
	// The discount amount is shown with a leading minus sign.
	if (totals.discountEur > 0) {
		OfferValue(
			resources.getString(R.string.work_offer_discount, trimmed(totals.discountPct)),
			"-" + eur(totals.discountEur),
		)
	}
	OfferValue(resources.getString(R.string.work_offer_total), eur(totals.totalEur), strong = true)
	if (totals.taxEur > 0) {
		OfferValue(
			resources.getString(R.string.work_offer_tax, trimmed(totals.taxPct)),
			eur(totals.taxEur),
		)
	}
	if (totals.optionalTotalEur > 0) {
		OfferValue(resources.getString(R.string.work_offer_optional), eur(totals.optionalTotalEur))
	}
	if (totals.recurringTotalEur > 0) {
		OfferValue(resources.getString(R.string.work_offer_recurring), eur(totals.recurringTotalEur))
	}
	// For an indicative total, the amount in the offer's currency is shown, followed by a note.
	if (totals.indicative) {
		OfferValue(
			resources.getString(R.string.work_offer_indicative, totals.currency),
			OverviewText.offerMoney(totals.total, totals.currency),
		)
		WorkNote(resources.getString(R.string.work_offer_eur_binding))
	}
	if (totals.rateMissing) {
		// The notice names the currency from the offer header, not the one in the totals.
		WorkErrorNotice(resources.getString(R.string.work_offer_no_rate, response.offer.currency))
	}
}

/**
 * At most one version is open at a time: opened holds the last fetched version, and a row counts
 * as open when its number matches. A row opens only once its fetch returns. Closing just clears
 * opened without any call.
 */
@Composable
private fun OfferVersions(store: WorkStore, response: OfferResponse) {
	val resources = LocalContext.current.resources
	val scope = rememberCoroutineScope()
	val opened = remember { mutableStateOf<OfferVersionResponse?>(null) }
	var error by remember { mutableStateOf<String?>(null) }
	response.versions.forEach { version ->
		val open = opened.value?.version?.version == version.version
		// When the date can't be formatted, the raw sentAt text is shown.
		val date = OverviewText.day(version.sentAt) ?: version.sentAt
		val accepted = if (response.offer.acceptedVersion == version.version) {
			" · " + resources.getString(R.string.work_offer_accepted)
		} else ""
		Row(
			Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			Text(
				resources.getString(R.string.work_offer_version, version.version.toInt()) + " · " + date + accepted,
				Modifier.weight(1f),
				color = Starlings.colors.primary,
				style = StarlingsType.footnote,
			)
			BorderedButton(
				resources.getString(if (open) R.string.work_close else R.string.work_offer_read),
				{
					if (open) {
						opened.value = null
					} else {
						// The shared error is cleared at each open attempt.
						error = null
						scope.launch {
							try {
								opened.value = store.client.call(
									SubjectRoutes.offerVersion(response.offer.id, version.version.toInt()),
								)
							} catch (e: Exception) {
								if (e is CancellationException) throw e
								error = e.workMessage()
							}
						}
					}
				},
				compact = true,
			)
		}
		if (open) {
			opened.value?.let { shown ->
				shown.lines.forEach { OfferLineRow(it, version.currency) }
				shown.version.totalEur?.let {
					OfferValue(resources.getString(R.string.work_offer_total), OverviewText.offerMoney(it, "EUR"), strong = true)
				}
			}
		}
	}
	// One error notice for all rows, below the last version.
	error?.let { WorkErrorNotice(it) }
}

/**
 * Accept or reject while the offer is open and not waiting to be sent;
 * accepting first asks for the accepting name, e-mail and chosen optional lines.
 */
@Composable
private fun OfferDecisionControls(response: OfferResponse, busy: Boolean, onDecide: (OfferDecision) -> Unit) {
	val resources = LocalContext.current.resources
	val offer = response.offer
	// Form state is remembered without keys, so it survives a new response arriving in the same
	// place.
	val accepting = remember { mutableStateOf(false) }
	val name = remember { mutableStateOf("") }
	val email = remember { mutableStateOf("") }
	// Holds the ids of the optional lines the buyer takes.
	val chosen = remember { mutableStateOf<Set<String>>(emptySet()) }

	// Neither button shows on a locked offer or while nextSend is SEND.
	if (!offer.locked && offer.nextSend != OfferHeaderNextSend.SEND) {
		if (accepting.value) {
			StarlingsField(name.value, { name.value = it }, resources.getString(R.string.work_offer_accepted_by), Modifier.fillMaxWidth())
			StarlingsField(email.value, { email.value = it }, resources.getString(R.string.work_offer_email), Modifier.fillMaxWidth())
			// Optional lines the buyer takes.
			response.lines.filter { it.isOptional }.forEach { line ->
				val label = line.name ?: resources.getString(R.string.work_offer_untitled_line)
				StarlingsToggle(
					label,
					checked = line.id in chosen.value,
					onCheckedChange = { on ->
						chosen.value = if (on) chosen.value + line.id else chosen.value - line.id
					},
				)
			}
			FilledButton(
				resources.getString(R.string.work_offer_record_accept),
				{
					// Blank or whitespace-only name and e-mail are sent as null, and an empty
					// selection is sent as null rather than an empty list.
					onDecide(
						OfferDecisionAccept(
							acceptedByName = name.value.trim().ifEmpty { null },
							acceptedByEmail = email.value.trim().ifEmpty { null },
							selectedOptionalIds = chosen.value.toList().ifEmpty { null },
						),
					)
				},
				Modifier.fillMaxWidth(),
				enabled = !busy,
			)
			// Cancel only hides the form; the typed values and choices stay for the next time it
			// opens.
			BorderedButton(resources.getString(R.string.work_cancel), { accepting.value = false }, Modifier.fillMaxWidth(), enabled = !busy)
		} else {
			BorderedButton(resources.getString(R.string.work_offer_record_accept), { accepting.value = true }, Modifier.fillMaxWidth(), enabled = !busy)
			BorderedButton(
				resources.getString(R.string.work_offer_record_reject),
				{ onDecide(OfferDecisionReject()) },
				Modifier.fillMaxWidth(),
				enabled = !busy,
			)
		}
	}

	// The note appears only when acceptedAt is set. It joins the formatted date string and the
	// accepting name, when there is one, with " · ".
	if (offer.isAccepted) {
		offer.acceptedAt?.let { acceptedAt ->
			val date = OverviewText.day(acceptedAt) ?: acceptedAt
			WorkNote(listOfNotNull(resources.getString(R.string.work_offer_accepted_on, date), offer.acceptedByName).joinToString(" · "))
		}
	}
}
