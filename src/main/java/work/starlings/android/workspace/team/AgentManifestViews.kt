/*
 * Renders an agent's manifest and recent activity with Compose in two layouts: a scrolling
 * standalone card, and a run of grouped list sections for a peer's profile. Both layouts read the
 * wire data through AgentManifests helpers and build on the same private pieces here. ManifestTile
 * shows skills and tools that expand on tap, ManifestRow shows connections and schedules, and
 * LinkRow and LinkText open external URLs through the composition's URI handler. activityLines and
 * buildLine turn AgentManifests' numeric results into localized strings against the current wall
 * clock. Each block is emitted only when its data is present and non-empty.
 */
package work.starlings.android.workspace.team

import android.text.format.DateUtils
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.homeRow
import work.starlings.android.workspace.work.LabelChipRow
import work.starlings.contracts.AgentActivityWire
import work.starlings.contracts.AgentManifestTool
import work.starlings.contracts.AgentManifestWire
import work.starlings.contracts.PeerWire

/** The profile card: an agent's manifest with its activity, skills, tools and links. */
@Composable
fun AgentManifestCard(
    name: String,
    manifest: AgentManifestWire,
    activity: AgentActivityWire?,
    modifier: Modifier = Modifier,
) {
    // The theme colours are read once and shared by every Text in the card.
    val colors = Starlings.colors
    // The card scrolls itself, so a parent that gives it unbounded height in the same direction,
    // such as another vertical scroll, makes measurement fail.
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(name, style = StarlingsType.headline, color = colors.primary)
        // With null activity the whole activity column is skipped, together with the spacing it
        // would take in the parent.
        if (activity != null) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                // activityLines reads the clock while composing, so relative times such as the
                // last reply only refresh when this card recomposes.
                for (line in activityLines(activity)) {
                    Text(line, style = StarlingsType.footnote, color = colors.primary)
                }
            }
        }
        Text(manifest.description, style = StarlingsType.subheadline, color = colors.secondary)
        // The model line appears only when the manifest names a model, which is substituted into
        // team_runs_on.
        manifest.model?.let { model ->
            Text(
                text = stringResource(R.string.team_runs_on, model),
                style = StarlingsType.footnote,
                color = colors.secondary,
            )
        }
        // Skills and tools as expandable tiles under a small caption header.
        ManifestList(
            title = stringResource(R.string.team_agent_skills),
            entries = manifest.skills.orEmpty().map { it.name to it.description },
        )
        // Tools go through toolName, so a tool that AgentManifests.asksFirst flags shows its name
        // inside the team_agent_asks_first string; orEmpty turns a null list into an empty one,
        // which hides the header.
        ManifestList(
            title = stringResource(R.string.team_agent_tools),
            entries = manifest.tools.orEmpty().map { toolName(it) to it.description },
        )
        // An empty link list drops the row along with its top padding.
        val links = AgentManifests.links(manifest)
        if (links.isNotEmpty()) {
            LinkRow(links, Modifier.padding(top = 2.dp))
        }
    }
}

/**
 * Emits straight into the caller's Column rather than its own, so the header and tiles are spaced
 * by the card's 10.dp arrangement.
 */
@Composable
private fun ManifestList(title: String, entries: List<Pair<String, String?>>) {
    // Returning before the header keeps an empty list from leaving a caption with nothing under
    // it.
    if (entries.isEmpty()) return
    // Kotlin's uppercase() without a locale argument uses invariant rules, not the device locale.
    Text(
        title.uppercase(),
        modifier = Modifier.padding(top = 4.dp),
        style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold),
        color = Starlings.colors.secondary,
    )
    // A null detail gives a tile that is only a name and cannot expand.
    for ((entryName, detail) in entries) {
        ManifestTile(name = entryName, detail = detail)
    }
}

/** The harness profile's sections: activity, the about text, then the manifest's skills,
 *  tools, docs, connections, schedules, keys and links, each shown only when present. */
@Composable
fun AgentAboutSections(peer: PeerWire) {
    val colors = Starlings.colors
    // The activity section comes before the manifest check, so a peer with activity but no
    // manifest still shows it.
    peer.activity?.let { activity ->
        ListSection(title = stringResource(R.string.team_agent_activity)) {
            val lines = activityLines(activity)
            // A divider follows every row except the last; with three lines, only rows 0 and 1 get
            // one.
            lines.forEachIndexed { index, line ->
                ListRow(divider = index < lines.lastIndex) {
                    Text(line, style = StarlingsType.body, color = colors.primary)
                }
            }
        }
    }
    // Everything below needs a manifest, so a peer without one stops after the activity section.
    val manifest = peer.manifest ?: return
    ListSection(title = stringResource(R.string.team_about)) {
        ListRow(divider = false) {
            Text(manifest.description, style = StarlingsType.body, color = colors.primary)
        }
        manifest.model?.let { model ->
            ListRow(divider = false) {
                Text(
                    text = stringResource(R.string.team_runs_on, model),
                    style = StarlingsType.footnote,
                    color = colors.secondary,
                )
            }
        }
        // buildLine returns null when neither version nor build time is known, and then no row is
        // added.
        buildLine(manifest)?.let { build ->
            ListRow(divider = false) {
                Text(build, style = StarlingsType.footnote, color = colors.secondary)
            }
        }
    }
    // takeIf treats an empty list like null, so neither produces a section header.
    manifest.skills?.takeIf { it.isNotEmpty() }?.let { skills ->
        TileSection(title = stringResource(R.string.team_agent_skills)) {
            for (skill in skills) ManifestTile(name = skill.name, detail = skill.description)
        }
    }
    manifest.tools?.takeIf { it.isNotEmpty() }?.let { tools ->
        TileSection(title = stringResource(R.string.team_agent_tools)) {
            for (tool in tools) {
                ManifestTile(name = toolName(tool), detail = tool.description)
            }
        }
    }
    // Docs come through AgentManifests.docs rather than straight from the manifest, and this is
    // the list both iterated and used for divider indices.
    val docs = AgentManifests.docs(manifest)
    if (docs.isNotEmpty()) {
        // Each doc: its title with an every-job badge when required, the description, the
        // source path, and Read/Edit links when the doc gives usable URLs.
        ListSection(title = stringResource(R.string.team_agent_docs)) {
            docs.forEachIndexed { index, doc ->
                ListRow(divider = index < docs.lastIndex) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                AgentManifests.docTitle(doc),
                                style = StarlingsType.body.copy(fontWeight = FontWeight.Medium),
                                color = colors.primary,
                            )
                            // required is nullable, so comparing with true treats null the same as
                            // false.
                            if (doc.required == true) {
                                Text(
                                    stringResource(R.string.team_agent_read_every_job).uppercase(),
                                    modifier = Modifier
                                        .background(colors.accent.copy(alpha = 0.18f), RoundedCornerShape(50))
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                    style = StarlingsType.caption2.copy(fontWeight = FontWeight.Medium),
                                    color = colors.primary,
                                )
                            }
                        }
                        // Only what AgentManifests.text returns as non-null is shown; the source
                        // below goes through the same filter.
                        AgentManifests.text(doc.description)?.let { description ->
                            Text(description, style = StarlingsType.footnote, color = colors.secondary)
                        }
                        AgentManifests.text(doc.source)?.let { source ->
                            Text(
                                source,
                                style = StarlingsType.caption.copy(fontFamily = FontFamily.Monospace),
                                color = colors.secondary,
                            )
                        }
                        // Each URL is vetted by AgentManifests.webUrl, and a link is offered only
                        // for a non-null result; with both null the whole link row is left out.
                        val viewUrl = AgentManifests.webUrl(doc.viewUrl)
                        val editUrl = AgentManifests.webUrl(doc.editUrl)
                        if (viewUrl != null || editUrl != null) {
                            val uriHandler = LocalUriHandler.current
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // runCatching drops any exception openUri throws, for example when
                                // no app can handle the link, so the tap then does nothing.
                                if (viewUrl != null) LinkText(
                                    stringResource(R.string.team_agent_doc_read),
                                ) { runCatching { uriHandler.openUri(viewUrl) } }
                                if (editUrl != null) LinkText(
                                    stringResource(R.string.team_agent_doc_edit),
                                ) { runCatching { uriHandler.openUri(editUrl) } }
                            }
                        }
                    }
                }
            }
        }
    }
    // Each connection shows its name, with its protocol as the detail line.
    manifest.connections?.takeIf { it.isNotEmpty() }?.let { connections ->
        ListSection(title = stringResource(R.string.team_agent_connections)) {
            for ((index, connection) in connections.withIndex()) {
                ManifestRow(
                    name = connection.name,
                    detail = connection.protocol,
                    divider = index < connections.lastIndex,
                )
            }
        }
    }
    // The cron expression is the row's name and the description is the detail; a null or filtered
    // description leaves just the cron.
    manifest.schedules?.takeIf { it.isNotEmpty() }?.let { schedules ->
        ListSection(title = stringResource(R.string.team_agent_schedules)) {
            for ((index, schedule) in schedules.withIndex()) {
                ManifestRow(
                    name = schedule.cron,
                    detail = schedule.description,
                    divider = index < schedules.lastIndex,
                )
            }
        }
    }
    manifest.keys?.takeIf { it.isNotEmpty() }?.let { keys ->
        // Keys show as chips; the header and the spoken summary say how many are missing.
        val missing = AgentManifests.missingKeys(manifest)
        val title = if (missing == 0) {
            stringResource(R.string.team_agent_keys)
        } else {
            // With 5 keys and 2 missing, the header uses team_agent_keys_missing with 2 and the
            // summary uses team_agent_keys_some_missing with 5 and 2.
            stringResource(R.string.team_agent_keys_missing, missing)
        }
        val summary = if (missing == 0) {
            stringResource(R.string.team_agent_keys_all_set, keys.size)
        } else {
            stringResource(R.string.team_agent_keys_some_missing, keys.size, missing)
        }
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = title,
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
                style = StarlingsType.footnote,
                color = colors.secondary,
            )
            // The chip row is merged into one accessibility node that carries the summary, so
            // assistive tech hears the count rather than each chip in turn.
            LabelChipRow(
                labels = keys.map { AgentManifests.keyChip(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .semantics(mergeDescendants = true) { contentDescription = summary },
            )
        }
    }
    // The links appear inside one divider-less row of their own section, after every other
    // section.
    val links = AgentManifests.links(manifest)
    if (links.isNotEmpty()) {
        ListSection(title = stringResource(R.string.team_agent_links)) {
            ListRow(divider = false) { LinkRow(links) }
        }
    }
}

/** Grouped section whose content is a stack of [ManifestTile]s — name, what it is, and the
 *  tap-to-expand reveal for the longer ones — under a small footnote header. */
@Composable
private fun TileSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs in this Column's scope, so the tiles it emits get the 6.dp spacing
    // below the header.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 16.dp),
            style = StarlingsType.footnote,
            color = Starlings.colors.secondary,
        )
        content()
    }
}

/** One manifest entity — a tool or a skill — as a card row: the name in semibold, with what
 *  it is or does underneath. An entry with detail text collapses to its name and reveals the
 *  text on tap (the whole card is the target, a chevron shows the state); one without detail
 *  is just its name. */
@Composable
fun ManifestTile(name: String, detail: String?) {
    val colors = Starlings.colors
    val text = AgentManifests.text(detail)
    // Expansion is keyed on the name, so a call site that is given a different name starts
    // collapsed again, while the same name keeps its state across recompositions.
    var expanded by remember(name) { mutableStateOf(false) }
    // The state label is resolved on every composition, so the announced state follows each
    // toggle.
    val expandText = stringResource(
        if (expanded) R.string.team_tile_expanded else R.string.team_tile_collapsed,
    )
    // Only a tile with something to reveal is a control: a button role and an announced state
    // belong to things that act, and saying "collapsed" of the tidiest collapsed thing is noise.
    val tap = if (text != null) {
        // A tap flips expanded, and the merged semantics give the tile a button role and the
        // current expanded or collapsed label.
        Modifier
            .clickable(role = Role.Button) { expanded = !expanded }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                stateDescription = expandText
            }
    } else {
        // Even a non-expandable tile merges its children, so its name is read as one node.
        Modifier.semantics(mergeDescendants = true) {}
    }
    // tap comes before homeRow and animateContentSize, so the click target and merged semantics
    // wrap everything homeRow adds; the last modifier animates the height change over 180 ms when
    // the detail appears or hides.
    Column(
        modifier = Modifier.fillMaxWidth().then(tap).homeRow(colors.elevated)
            .animateContentSize(animationSpec = tween(180)),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the name take all free width, which pushes the chevron to the end of
            // the row.
            Text(
                text = name,
                modifier = Modifier.weight(1f),
                style = StarlingsType.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = colors.primary,
            )
            if (text != null) {
                // The chevron points right while collapsed and down while expanded.
                Icon(
                    imageVector = if (expanded) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight,
                    // A decorative arrow inside a named, expandable tile — the tile speaks.
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.secondary,
                )
            }
        }
        // expanded can only become true through the clickable, which exists only for non-null
        // text; the null check is still needed to smart-cast text to String.
        if (expanded && text != null) {
            Text(
                text = text,
                style = StarlingsType.footnote,
                color = colors.secondary,
            )
        }
    }
}

/** One declaration's row: name, then what it is underneath. */
@Composable
private fun ManifestRow(name: String, detail: String?, divider: Boolean) {
    // The row merges its descendants, so the name and detail are read as one item.
    val colors = Starlings.colors
    ListRow(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        divider = divider,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            Text(name, style = StarlingsType.body.copy(fontWeight = FontWeight.Medium), color = colors.primary)
            AgentManifests.text(detail)?.let { d ->
                Text(d, style = StarlingsType.footnote, color = colors.secondary)
            }
        }
    }
}

/** The manifest's links as a row of small text callouts that open externally on tap. */
@Composable
private fun LinkRow(links: List<AgentManifests.Link>, modifier: Modifier = Modifier) {
    // The handler is read once for the row and captured by every link's click lambda.
    val uriHandler = LocalUriHandler.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Links appear in the order AgentManifests.links returns them.
        for (link in links) {
            LinkText(
                text = stringResource(
                    when (link.title) {
                        // This when is used as a value with no else branch, so it must cover every
                        // Title, and each new Title needs a string resource here.
                        AgentManifests.Title.HOME -> R.string.team_agent_link_home
                        AgentManifests.Title.REPO -> R.string.team_agent_link_repo
                        AgentManifests.Title.README -> R.string.team_agent_link_readme
                    },
                ),
                onClick = {
                    // Opening is best-effort: a failure to open the link is swallowed.
                    runCatching { uriHandler.openUri(link.url) }
                },
            )
        }
    }
}

/** A small clickable text link in the accent colour. */
@Composable
private fun LinkText(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 4.dp vertical padding is part of the touch area.
    Text(
        text = text,
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 4.dp),
        style = StarlingsType.footnote,
        color = Starlings.colors.accentMark,
    )
}

/**
 * This is composable only because stringResource needs a composition.
 */
@Composable
private fun toolName(tool: AgentManifestTool): String {
    // AgentManifests.asksFirst alone decides whether the name is wrapped in the asks-first string.
    return if (AgentManifests.asksFirst(tool)) {
        stringResource(R.string.team_agent_asks_first, tool.name)
    } else {
        tool.name
    }
}

/** The platform pieces of [AgentManifests.activityLines]: the numbers come from there; this
 *  resolves each line shape to its string resource. */
@Composable
private fun activityLines(activity: AgentActivityWire): List<String> {
    // The clock is read once, so every line in a single call is measured against the same instant.
    val now = System.currentTimeMillis()
    return AgentManifests.activityLines(activity, now).map { line ->
        when (line) {
            is AgentManifests.ActivityLine.Jobs -> buildString {
                // The counts are converted with toInt() because the plural and string resource
                // calls take Int quantities and arguments.
                append(pluralStringResource(R.plurals.team_agent_jobs, line.total.toInt(), line.total.toInt()))
                // The recent part is appended only when positive; with total 12 and recent 3, the
                // plural text for 12 is followed by team_agent_jobs_recent filled with 3.
                if (line.recent > 0) {
                    append(stringResource(R.string.team_agent_jobs_recent, line.recent.toInt()))
                }
            }
            is AgentManifests.ActivityLine.LastReply -> stringResource(
                R.string.team_agent_last_reply,
                relative(line.atMs, now),
            )
            is AgentManifests.ActivityLine.UsuallyReplies -> stringResource(
                R.string.team_agent_usually_replies,
                line.duration,
            )
            is AgentManifests.ActivityLine.Resets -> {
                // The reset count picks the plural form and is also the value substituted into it.
                pluralStringResource(
                    R.plurals.team_agent_resets,
                    line.count.toInt(),
                    line.count.toInt(),
                )
            }
        }
    }
}

/** The build version and how long ago it was built, joined by a dot — either half alone, or
 *  null when neither is known. */
@Composable
private fun buildLine(manifest: AgentManifestWire): String? {
    // One clock reading serves both builtAt and the relative time, so the two stay consistent.
    val now = System.currentTimeMillis()
    // A null version leaves out the build half.
    val build = manifest.version?.let { stringResource(R.string.team_agent_build, it) }
    // builtAt receives now, and its result is formatted relative to that same instant.
    val built = AgentManifests.builtAt(manifest, now)?.let { relative(it, now) }
    // Both halves give "version · time ago", one half gives it alone, and none leaves an empty
    // list that takeIf turns into null.
    return listOfNotNull(build, built).takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

/** Relative time as the system formats it, at minute resolution. */
private fun relative(atMs: Long, nowMs: Long): String =
    DateUtils.getRelativeTimeSpanString(atMs, nowMs, DateUtils.MINUTE_IN_MILLIS).toString()
