/*
 * Compose pieces for record detail screens: a markdown renderer, a card for a linked record, a
 * created/updated/id footer, a license summary and a mail reply row. Deciding what to show
 * (blocks, rows, flags, formatted values, mail URIs) is left to CoreMarkdown and CoreDetail, and
 * these functions only pick layout, icons and text styles. The only mutable state is in
 * CoreRelationContextCard: a remembered nullable record, keyed by the related entity and record
 * ids. A LaunchedEffect fills it so the card can switch from embedded data to a fetched copy.
 */
package work.starlings.android.core.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Euro
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import work.starlings.android.R
import work.starlings.android.ThreadMarkdown
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreDetail
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreFieldContract
import work.starlings.android.core.CoreFields
import work.starlings.android.core.CoreMarkdown
import work.starlings.android.core.CoreTarget
import work.starlings.android.core.coreDisplayName
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkSection
import work.starlings.android.workspace.team.markdownAnnotated

/**
 * Parses the markdown into blocks once per distinct string, since the remember is keyed on
 * markdown. Each block kind maps to one composable in a column spaced 6dp apart, and inline
 * emphasis inside text blocks is drawn by MarkdownRuns.
 */
@Composable
fun CoreMarkdownText(markdown: String, modifier: Modifier = Modifier) {
    val colors = Starlings.colors
    val blocks = remember(markdown) { CoreMarkdown.blocks(markdown) }
    
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (block in blocks) {
            when (block) {
                is CoreMarkdown.Block.Heading -> {
                    // Heading level picks the style: level 1 or lower uses title3, 2 uses
                    // headline, and 3 or more uses subheadline. All three are made SemiBold, so a
                    // level 3 heading renders as SemiBold subheadline.
                    val style = when {
                        block.level <= 1 -> StarlingsType.title3
                        block.level == 2 -> StarlingsType.headline
                        else -> StarlingsType.subheadline
                    }.copy(fontWeight = FontWeight.SemiBold)
                    MarkdownRuns(colors, block.text, style, modifier = Modifier.padding(top = 4.dp))
                }
                is CoreMarkdown.Block.Bullet -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("•", color = colors.secondary, style = StarlingsType.body)
                    MarkdownRuns(colors, block.text, modifier = Modifier.weight(1f))
                }
                is CoreMarkdown.Block.Ordered -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The 14dp minimum width gives short markers such as "1." a common width,
                    // while longer ones like "12." still grow past it.
                    Text("${block.number}.", modifier = Modifier.widthIn(min = 14.dp), color = colors.secondary, style = StarlingsType.body)
                    MarkdownRuns(colors, block.text, modifier = Modifier.weight(1f))
                }
                is CoreMarkdown.Block.Quote -> Row(modifier = Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(modifier = Modifier.width(3.dp).fillMaxHeight().background(colors.secondary))
                    MarkdownRuns(colors, block.text, color = colors.secondary, modifier = Modifier.weight(1f))
                }
                is CoreMarkdown.Block.Code -> SelectionContainer {
                    // Code text is drawn as-is in monospace, not passed through MarkdownRuns, so
                    // no inline markup is applied inside it. It is selectable for copying.
                    Text(block.text, modifier = Modifier.fillMaxWidth().background(colors.field, RoundedCornerShape(8.dp)).padding(10.dp), color = colors.primary,
                        style = StarlingsType.callout.copy(fontFamily = FontFamily.Monospace))
                }
                is CoreMarkdown.Block.Image -> Column(modifier = Modifier.padding(vertical = 2.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The fixed 180dp height sits inside the 240dp cap, so images lay out 180dp
                    // tall at full width.
                    CoreRemoteImage(block.url, modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).height(180.dp))
                    // The alt caption is shown only when the alt text is non-empty.
                    if (block.alt.isNotEmpty()) Text(block.alt, color = colors.secondary, style = StarlingsType.caption)
                }
                // Rule and Blank are matched without "is" because they are single objects rather
                // than classes carrying text.
                CoreMarkdown.Block.Rule -> HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = colors.border)
                is CoreMarkdown.Block.Paragraph -> MarkdownRuns(colors, block.text)
                CoreMarkdown.Block.Blank -> Spacer(modifier = Modifier.height(2.dp))
            }
        }
    }
}

/**
 * Splits the text into inline spans with ThreadMarkdown and builds an annotated string using the
 * palette's accentMark. It then draws that string with the given style and colour, which default
 * to body and palette.primary. The annotated string is remembered per text value.
 */
@Composable
private fun MarkdownRuns(palette: StarlingsPalette, text: String, style: TextStyle = StarlingsType.body, color: Color = palette.primary, modifier: Modifier = Modifier) {
    val annotated = remember(text) { markdownAnnotated(ThreadMarkdown.spans(text), palette.accentMark) }
    Text(annotated, modifier = modifier, color = color, style = style)
}

/**
 * Shows a card for the record a relation field points to. It returns without drawing when the
 * field's relationEntity has no contract or the source holds no related id. It first shows the
 * record embedded in the source, then the fetched full record once that arrives.
 */
@Composable
fun CoreRelationContextCard(core: CoreAccess, field: CoreFieldContract, source: JsonObject, onOpen: (CoreTarget) -> Unit) {
    val colors = Starlings.colors
    val relation = field.relationEntity?.let(core::contract) ?: return
    val relationId = CoreDetail.relatedId(field, source) ?: return
    // Keying the state on both ids resets it to null when the target changes, so a stale record
    // from a previous target is never shown.
    val full = remember(relation.id, relationId) { mutableStateOf<JsonObject?>(null) }
    
    // A failed fetch leaves the card on the record embedded in the source.
    LaunchedEffect(relation.id, relationId) {
        // Without read access no fetch is made, and the card also stays non-clickable.
        if (!relation.hasReadAccess) return@LaunchedEffect
        // Rethrowing CancellationException lets the effect stop normally when its keys change or
        // the card leaves composition.
        try { full.value = core.record(relation.id, relationId) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
    }
    
    // full.value is null until a fetch succeeds, so displayRecord decides between embedded and
    // fetched data. If it returns null, nothing is drawn.
    val record = CoreDetail.displayRecord(field, source, full.value) ?: return
    val title = coreDisplayName(record, relation.primaryField, relation.singularLabel)
    
    WorkSection(title = { WorkHeaderTitle(field.label) }) {
        // The click is attached only with read access. The CoreTarget passed to onOpen carries the
        // title computed from the current record, so it can differ before and after the fetch.
        Column(Modifier.fillMaxWidth().then(if (relation.hasReadAccess) Modifier.clickable(role = Role.Button) { onOpen(CoreTarget(relation.id, relationId, title)) } else Modifier).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                CoreAvatar(CoreFields.avatarUrl(record), title, relation.id, relation.icon, size = 52.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(title, color = colors.primary, style = StarlingsType.headline, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    CoreDetail.cardSubtitle(relation, record)?.let { Text(it, color = colors.secondary, style = StarlingsType.subheadline, overflow = TextOverflow.Ellipsis, maxLines = 1) }
                }
            }
            val flags = CoreDetail.flags(relation, record)
            if (flags.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each flag string is shown with a Verified icon in caption style.
                flags.forEach { f -> Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Verified, null, Modifier.size(14.dp), colors.primary); Text(f, color = colors.primary, style = StarlingsType.caption) } }
            }
            val rows = CoreDetail.detailRows(relation, record)
            if (rows.isNotEmpty()) {
                HorizontalDivider(color = colors.border)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // row.block chooses the layout. Block rows stack the label above a value of up
                    // to three lines. Other rows put the label on the left and an end-aligned
                    // value of up to two lines on the right.
                    rows.forEach { row ->
                        if (row.block) Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(row.label, color = colors.secondary, style = StarlingsType.caption)
                            Text(row.value, color = colors.primary, style = StarlingsType.subheadline, overflow = TextOverflow.Ellipsis, maxLines = 3)
                        } else Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(row.label, color = colors.secondary, style = StarlingsType.subheadline)
                            Spacer(Modifier.weight(1f))
                            Text(row.value, color = colors.primary, style = StarlingsType.subheadline, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 2)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Footer of created, updated and id values. The rows are recomputed only when the contract id, the
 * record or the primary locale changes, and an empty list draws nothing. The whole column is
 * selectable so values such as the id can be copied.
 */
@Composable
fun CoreRecordFooter(contract: CoreEntityContract, record: JsonObject) {
    val colors = Starlings.colors
    // locales[0] is the configuration's first-preference locale, which is used for formatting in
    // CoreDetail.footerRows.
    val locale = LocalContext.current.resources.configuration.locales[0]
    val rows = remember(contract.id, record, locale) { CoreDetail.footerRows(contract, record, locale) }
    if (rows.isEmpty()) return
    SelectionContainer {
        Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            rows.forEach { (label, value) -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The exhaustive when maps each FooterLabel to its string resource, so adding a
                // label value forces a matching resource here.
                val labelRes = when (label) { CoreDetail.FooterLabel.CREATED -> R.string.core_footer_created; CoreDetail.FooterLabel.UPDATED -> R.string.core_footer_updated; CoreDetail.FooterLabel.ID -> R.string.core_footer_id }
                Text(stringResource(labelRes), color = colors.secondary, style = StarlingsType.caption)
                Text(value, modifier = Modifier.weight(1f), color = colors.secondary, style = StarlingsType.caption)
            } }
        }
    }
}

/**
 * License summary: two equal-width tiles for ARR and seats, a status row, and a renewal row when
 * CoreDetail.renewal returns a value.
 */
@Composable
fun CoreLicenseOverview(record: JsonObject) {
    val colors = Starlings.colors
    val locale = LocalContext.current.resources.configuration.locales[0]
    WorkSection(title = { Text(stringResource(R.string.core_license_overview), color = colors.secondary, style = StarlingsType.footnote.copy(fontWeight = FontWeight.SemiBold)) }) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The ARR value is formatted with the device's first locale, while seats are taken
            // without one.
            CoreOverviewValue(stringResource(R.string.core_license_arr), CoreDetail.arr(record, locale), Icons.Filled.Euro, Modifier.weight(1f))
            CoreOverviewValue(stringResource(R.string.core_license_seats), CoreDetail.seats(record), Icons.Filled.People, Modifier.weight(1f))
        }
        // This one boolean drives the status icon, its tint and the label together. An active
        // license shows CheckCircle in primary, and an inactive one shows PauseCircle in
        // secondary.
        val licenseActive = CoreDetail.licenseActive(record)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.core_signals_status), color = colors.primary, style = StarlingsType.body); Spacer(Modifier.weight(1f)); Icon(if (licenseActive) Icons.Filled.CheckCircle else Icons.Filled.PauseCircle, null, Modifier.size(18.dp), tint = if (licenseActive) colors.primary else colors.secondary); Spacer(Modifier.width(6.dp)); Text(stringResource(if (licenseActive) R.string.core_license_active else R.string.core_license_inactive), color = if (licenseActive) colors.primary else colors.secondary, style = StarlingsType.body) }
        // The renewal row is omitted when no renewal value is available.
        CoreDetail.renewal(record)?.let { WorkLabeledRow(stringResource(R.string.core_license_renewal), it) }
    }
}

/**
 * Tile with a small icon, an uppercased label and a large SemiBold value on the field background.
 */
@Composable
private fun CoreOverviewValue(label: String, value: String, icon: ImageVector, modifier: Modifier) {
    val colors = Starlings.colors
    Column(modifier.background(colors.field, RoundedCornerShape(StarlingsRadius.field)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Uppercasing with Locale.ROOT keeps the result independent of locale-specific case rules,
        // such as the Turkish dotted i.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { Icon(icon, null, Modifier.size(12.dp), tint = colors.secondary); Text(label.uppercase(Locale.ROOT), color = colors.secondary, style = StarlingsType.caption2.copy(fontWeight = FontWeight.SemiBold)) }
        Text(value, color = colors.primary, style = StarlingsType.title3.copy(fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Reply action that opens a mail app. Both the mailto URI and the customer email must resolve, or
 * nothing is drawn. The footer string is formatted with the customer email and a fixed second
 * argument.
 */
@Composable
fun CoreReplyToCustomer(values: Map<String, JsonElement>, record: JsonObject) {
    val context = LocalContext.current
    val colors = Starlings.colors
    val uri = CoreDetail.replyMailto(values, record) ?: return
    val customer = CoreDetail.customerEmail(values, record) ?: return
    WorkSection(footer = stringResource(R.string.core_reply_footer, customer, "cc@mail.example")) {
        // ACTION_SENDTO with the mailto URI hands off to a mail app. runCatching absorbs the
        // exception thrown when no activity can handle it, such as ActivityNotFoundException, so
        // the tap then does nothing.
        Row(Modifier.fillMaxWidth().clickable(role = Role.Button) { runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(uri))) } }.padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.AutoMirrored.Filled.Reply, null, Modifier.size(18.dp), colors.primary); Text(stringResource(R.string.core_reply_to_customer), color = colors.primary, style = StarlingsType.body) }
    }
}
