/*
 * Shows one CRM license in a full-screen dialog with a fixed header bar and a scrollable body.
 * Each license field becomes a label/value pair, null fields are skipped, and the pairs are drawn
 * as rows with dividers between them, followed by the notes when they are not blank. If the
 * license carries usage data, a second section appears inside a fold. Formatting of the title,
 * amount, days and the product, plan, payment and interval values is left to OverviewText and
 * LicenseText. Both the close button and the dialog's own dismiss request call the single
 * onDismiss callback.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmLicense

/**
 * A full-screen dialog for one license: a close button, the license title and a
 * [WorkSection] of the license's fields, followed by an optional usage fold.
 */
@Composable
fun LicenseScreen(license: CrmLicense, onDismiss: () -> Unit) {
    val colors = Starlings.colors
    // The formatters and row labels take a plain Resources object, so it is read once here from
    // the current context.
    val resources = LocalContext.current.resources

    // With usePlatformDefaultWidth off, the content can fill the whole window instead of the
    // platform dialog width. With decorFitsSystemWindows off, it may draw behind the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.canvas),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header is at least 56dp tall and holds two overlapping children: the close
            // button pinned to the start and the title centred.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 8.dp),
            ) {
                Box(modifier = Modifier.align(Alignment.CenterStart)) {
                    WorkIconButton(Icons.Filled.Close, stringResource(R.string.work_close), onDismiss)
                }
                // The 56dp padding on both sides keeps a centred title from running under the
                // close button. maxLines = 1 keeps a long title from growing the header.
                Text(
                    OverviewText.licenseTitle(resources, license),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 56.dp),
                    style = StarlingsType.body.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.primary,
                    maxLines = 1,
                )
            }

            // Only this column scrolls, so the header stays in place while the sections move. The
            // sections are spaced 12dp apart.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                WorkSection {
                    // Product and status rows are always added. Every other row appears only when
                    // its field, or its formatter's result for amount and days, is non-null. For
                    // example, a license with only a product and isActive false yields two rows:
                    // product, then status.
                    val rows = buildList {
                        add(resources.getString(R.string.work_license_product) to LicenseText.product(resources, license.product))
                        license.planType?.let { add(resources.getString(R.string.work_license_plan) to LicenseText.plan(resources, it)) }
                        license.seats?.let { add(resources.getString(R.string.work_license_seats) to "$it") }
                        OverviewText.licenseAmount(license)?.let { add(resources.getString(R.string.work_license_amount) to it) }
                        OverviewText.day(license.startDate)?.let { add(resources.getString(R.string.work_license_start) to it) }
                        OverviewText.day(license.renewalDate)?.let { add(resources.getString(R.string.work_license_renewal) to it) }
                        license.paymentType?.let { add(resources.getString(R.string.work_license_payment) to LicenseText.payment(resources, it)) }
                        license.billingInterval?.let { add(resources.getString(R.string.work_license_billing) to LicenseText.interval(resources, it)) }
                        // Status picks work_license_active when isActive is true and work_inactive
                        // otherwise.
                        add(resources.getString(R.string.work_license_status) to
                            resources.getString(if (license.isActive) R.string.work_license_active else R.string.work_inactive))
                        license.signalsOrgId?.let { add(resources.getString(R.string.work_license_signals_org) to it) }
                    }
                    // A divider goes before every row except the first, so n rows get n−1
                    // dividers.
                    rows.forEachIndexed { index, (label, value) ->
                        if (index > 0) WorkDivider()
                        WorkLabeledRow(label, value)
                    }
                    // Notes that are null, empty or only whitespace add nothing.
                    license.notes?.takeIf { it.isNotBlank() }?.let { WorkNote(it) }
                }

                // Usage is optional; when present it is shown behind a fold.
                val usage = license.usage ?: return@Column
                OfferFold(key = "license.usage", title = resources.getString(R.string.work_license_usage)) {
                    WorkSection {
                        // listOfNotNull drops each pair whose source field is null, so there are
                        // at most four rows. If usage exists but all its fields are null, the fold
                        // still shows, holding an empty section.
                        val rows = listOfNotNull(
                            OverviewText.day(usage.snapshotAt)?.let { resources.getString(R.string.work_license_usage_on) to it },
                            usage.sessionsCreated30d?.let { resources.getString(R.string.work_license_sessions) to "$it" },
                            usage.workflowRunsSucceeded30d?.let { resources.getString(R.string.work_license_runs) to "$it" },
                            usage.projectsCount?.let { resources.getString(R.string.work_license_projects) to "$it" },
                        )
                        // The same divider rule as the main section applies here: a divider before
                        // each row after the first.
                        rows.forEachIndexed { index, (label, value) ->
                            if (index > 0) WorkDivider()
                            WorkLabeledRow(label, value)
                        }
                    }
                }
            }
        }
    }
}
