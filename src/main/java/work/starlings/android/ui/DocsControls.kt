/*
 * Compose building blocks for the docs screens: a foldable section, navigation rows with an
 * optional long-press menu, centred retry, empty and loading states, skeleton rows, a category
 * picker, a round icon button, a chip and a Markdown renderer. Most of them read their colours
 * from Starlings.colors and their text styles from StarlingsType. NavigationRow and CategoryPicker
 * keep their own menu-open flag with remember, while FoldingSection leaves the folded flag to its
 * caller. Markdown flows from MarkdownText, which parses the string into blocks, through
 * MarkdownBlockView, which picks a layout per block kind, to spansText, which turns inline spans
 * into one styled AnnotatedString.
 */
package work.starlings.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import work.starlings.android.MarkdownBlock
import work.starlings.android.MarkdownBlockKind
import work.starlings.android.MarkdownSpan
import work.starlings.android.ThreadMarkdown
import work.starlings.android.workspace.docs.DocsRules

/**
 * Holds no state: the caller owns folded, and a tap on the header only reports the opposite value
 * through onFold. The header is merged into a single heading node whose state description is the
 * caller's collapsed or expanded string. The chevron turns from 0 to 90 degrees when the section
 * opens. Content is composed only while unfolded, so anything it remembers is dropped each time
 * the section folds.
 */
@Composable
fun FoldingSection(title: String, folded: Boolean, onFold: (Boolean) -> Unit, collapsed: String, expanded: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) { val colors = Starlings.colors; Column(modifier.fillMaxWidth()) { Row(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = { onFold(!folded) }).semantics(mergeDescendants = true) { heading(); stateDescription = if (folded) collapsed else expanded }.padding(start = 16.dp, top = 10.dp, end = 12.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) { Text(title, Modifier.weight(1f), color = colors.secondary, style = StarlingsType.footnote); Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp).rotate(if (folded) 0f else 90f), tint = colors.secondary) }; if (!folded) Column(Modifier.fillMaxWidth().background(colors.panel, RoundedCornerShape(StarlingsRadius.field))) { content() } } }

/**
 * The long press and its label are wired only when menu is given, so menuLabel alone has no
 * effect. The menu lambda receives a dismiss callback that clears the local menuOpen flag, and its
 * items are expected to call it. The divider sits outside the Box and is inset 48dp, which is 16dp
 * padding plus the 20dp icon plus the 12dp gap, so it lines up with the title. A count of zero
 * still shows "0".
 */
@Composable
fun NavigationRow(title: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier, count: Int? = null, divider: Boolean = false, menuLabel: String? = null, menu: (@Composable (dismiss: () -> Unit) -> Unit)? = null) { val colors = Starlings.colors; var menuOpen by remember { mutableStateOf(false) }; val openMenu = { menuOpen = true }; Box(contentAlignment = Alignment.TopStart) { Row(modifier.fillMaxWidth().heightIn(min = 44.dp).combinedClickable(role = Role.Button, onLongClickLabel = if (menu != null) menuLabel else null, onLongClick = if (menu != null) openMenu else null, onClick = onClick).padding(horizontal = 16.dp, vertical = 11.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(icon, null, Modifier.size(20.dp), tint = colors.accentMark); Text(title, Modifier.weight(1f), color = colors.primary, style = StarlingsType.body, overflow = TextOverflow.Ellipsis, maxLines = 1); if (count != null) Text(count.toString(), color = colors.secondary, style = StarlingsType.body) }; if (menu != null) DropdownMenu(menuOpen, { menuOpen = false }) { menu { menuOpen = false } } }; if (divider) HorizontalDivider(Modifier.padding(start = 48.dp), color = colors.border, thickness = 1.dp) }

/**
 * The message line is skipped when empty. Because the Spacer is itself a child of the spaced
 * column, the button ends up three titleGap steps below the text above it: gap, spacer, gap.
 */
@Composable
fun RetryState(title: String, message: String, retry: String, onRetry: () -> Unit, modifier: Modifier = Modifier) { val colors = Starlings.colors; Column(modifier.fillMaxSize().padding(StarlingsSpacing.screenCentred), verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.titleGap, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) { Text(title, color = colors.primary, style = StarlingsType.headline, textAlign = TextAlign.Center); if (message.isNotEmpty()) Text(message, color = colors.secondary, style = StarlingsType.subheadline, textAlign = TextAlign.Center); Spacer(Modifier.height(StarlingsSpacing.titleGap)); BorderedButton(retry, onRetry, prominent = true) } }

/**
 * Same centred layout as RetryState, with a 40dp icon above the title and no action.
 */
@Composable
fun EmptyState(title: String, icon: ImageVector, message: String, modifier: Modifier = Modifier) { val colors = Starlings.colors; Column(modifier.fillMaxSize().padding(StarlingsSpacing.screenCentred), verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.titleGap, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) { Icon(icon, null, Modifier.size(40.dp), tint = colors.secondary); Text(title, color = colors.primary, style = StarlingsType.headline, textAlign = TextAlign.Center); Text(message, color = colors.secondary, style = StarlingsType.subheadline, textAlign = TextAlign.Center) } }

/**
 * Fills the space and centres a small 24dp spinner above the text, 12dp apart.
 */
@Composable
fun LoadingState(text: String, modifier: Modifier = Modifier) { val colors = Starlings.colors; Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(Modifier.size(24.dp), color = colors.secondary, strokeWidth = 2.dp); Text(text, color = colors.secondary, style = StarlingsType.subheadline) } }

/**
 * Screen readers get only the single label, because clearAndSetSemantics hides the grey bars. Each
 * row shows a 60% and a 35% width bar, and dividers appear only between rows: a count of 3 draws 2
 * dividers, while a count of 0 leaves an empty panel. The outer padding comes before the
 * background, so the panel is inset from the modifier's bounds.
 */
@Composable
fun PlaceholderRows(count: Int, label: String, modifier: Modifier = Modifier) { val colors = Starlings.colors; Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).background(colors.panel, RoundedCornerShape(StarlingsRadius.field)).clearAndSetSemantics { contentDescription = label }) { repeat(count) { index -> Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Box(Modifier.fillMaxWidth(.60f).height(14.dp).background(colors.elevated, RoundedCornerShape(4.dp))); Box(Modifier.fillMaxWidth(.35f).height(10.dp).background(colors.elevated, RoundedCornerShape(4.dp))) }; if (index < count - 1) HorizontalDivider(Modifier.padding(start = 16.dp), color = colors.border, thickness = 1.dp) } } }

// A current category missing from the choices is still listed, under its fallback label.
@Composable
fun CategoryPicker(category: String?, choices: List<Pair<String, String>>, none: String, label: String, onChange: (String?) -> Unit, modifier: Modifier = Modifier) { val colors = Starlings.colors; var menuOpen by remember { mutableStateOf(false) }; val labels = choices.toMutableList(); if (category != null && labels.none { it.first == category }) labels += category to DocsRules.fallbackLabel(category); val current = category?.let { id -> labels.firstOrNull { it.first == id }?.second } ?: none; Box(modifier) { Row(Modifier.clickable(role = Role.Button, onClick = { menuOpen = true }).semantics(mergeDescendants = true) { contentDescription = "$label, $current" }.padding(horizontal = 8.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) { Text(current, color = colors.accentMark, style = StarlingsType.subheadline, maxLines = 1); Icon(Icons.Filled.UnfoldMore, null, Modifier.size(14.dp), tint = colors.accentMark) }; DropdownMenu(menuOpen, { menuOpen = false }) { DropdownMenuItem(text = { Text(none) }, onClick = { menuOpen = false; onChange(null) }, trailingIcon = { if (category == null) Icon(Icons.Filled.Check, null) }); labels.forEach { (id, title) -> DropdownMenuItem(text = { Text(title) }, onClick = { menuOpen = false; onChange(id) }, trailingIcon = { if (category == id) Icon(Icons.Filled.Check, null) }) } } } }

/**
 * The horizontal padding comes before size, so the laid-out width is 44dp while the tappable
 * filled circle stays 36dp. clearAndSetSemantics exposes one button node described by label, which
 * is why the icon itself has no description.
 */
@Composable
fun ProminentIconButton(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) { val colors = Starlings.colors; Box(modifier.padding(horizontal = 4.dp).size(36.dp).background(colors.accent, CircleShape).clickable(role = Role.Button, onClick = onClick).clearAndSetSemantics { contentDescription = label; role = Role.Button }, contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(20.dp), tint = colors.accentInk) } }

/**
 * A single-line capsule whose background is the secondary colour at 14% opacity.
 */
@Composable
fun SmallChip(text: String, modifier: Modifier = Modifier) { val colors = Starlings.colors; Text(text, modifier.background(colors.secondary.copy(alpha = .14f), CircleShape).padding(horizontal = 6.dp, vertical = 2.dp), color = colors.primary, style = StarlingsType.caption2, maxLines = 1) }

/**
 * Parses the whole string and stacks one view per block, 8dp apart. The base style is passed down
 * to paragraphs, lists, quotes and code, while headings use their own styles.
 */
@Composable
fun MarkdownText(markdown: String, modifier: Modifier = Modifier, base: TextStyle = StarlingsType.body) { val blocks = ThreadMarkdown.parse(markdown); Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) { blocks.forEach { MarkdownBlockView(it, base) } } }

/**
 * Heading level 1 maps to title2 and level 2 to title3, both SemiBold; any other level falls back
 * to headline. Headings are marked as headings for accessibility. The quote row is sized to its
 * intrinsic minimum height, which lets the 3dp bar fill exactly the height of the quoted text.
 * Code blocks render the raw kind.text rather than spans, keeping base but switching to monospace
 * at the footnote font size.
 */
@Composable
private fun MarkdownBlockView(block: MarkdownBlock, base: TextStyle) { val colors = Starlings.colors; when (val kind = block.kind) { is MarkdownBlockKind.Heading -> { val headingStyle = when (kind.level) { 1 -> StarlingsType.title2.copy(fontWeight = FontWeight.SemiBold); 2 -> StarlingsType.title3.copy(fontWeight = FontWeight.SemiBold); else -> StarlingsType.headline }; Text(spansText(block.spans), Modifier.semantics { heading() }, colors.primary, style = headingStyle) }; MarkdownBlockKind.Paragraph -> Text(spansText(block.spans), color = colors.primary, style = base); is MarkdownBlockKind.Bullet -> ListItem("•", kind.level, block.spans, base); is MarkdownBlockKind.Ordered -> ListItem("${kind.number}.", kind.level, block.spans, base); MarkdownBlockKind.Quote -> Row(Modifier.height(IntrinsicSize.Min)) { Box(Modifier.width(3.dp).fillMaxHeight().background(colors.border)); Spacer(Modifier.width(10.dp)); Text(spansText(block.spans), color = colors.secondary, style = base) }; is MarkdownBlockKind.Code -> Text(kind.text, Modifier.fillMaxWidth().background(colors.field, RoundedCornerShape(8.dp)).padding(10.dp), color = colors.primary, style = base.copy(fontFamily = FontFamily.Monospace, fontSize = StarlingsType.footnote.fontSize)) } }

/**
 * Indents by level times 16dp, so level 0 has no indent and level 2 is inset 32dp. Top alignment
 * keeps the marker ("•" or, for example, "3.") beside the first line when the text wraps.
 */
@Composable
private fun ListItem(marker: String, level: Int, spans: List<MarkdownSpan>, base: TextStyle) { val colors = Starlings.colors; Row(Modifier.padding(start = (level * 16).dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { Text(marker, color = colors.secondary, style = base); Text(spansText(spans), color = colors.primary, style = base) } }

/**
 * Appends the spans in order with nothing between them, giving each one a single SpanStyle built
 * from its flags. Unset flags stay null or Unspecified, so the surrounding Text style shows
 * through. A link wraps the styled text in a URL annotation with the underlined accent colour, and
 * because span_style sets no colour, the link colour still shows. A bold link therefore comes out
 * SemiBold, underlined and in the accent colour. The function is composable only because it reads
 * Starlings.colors.
 */
@Composable
private fun spansText(spans: List<MarkdownSpan>): AnnotatedString = buildAnnotatedString { val colors = Starlings.colors; spans.forEach { span -> val span_style = SpanStyle(fontWeight = if (span.bold) FontWeight.SemiBold else null, fontStyle = if (span.italic) FontStyle.Italic else null, fontFamily = if (span.code) FontFamily.Monospace else null, background = if (span.code) colors.field else Color.Unspecified, textDecoration = if (span.strike) TextDecoration.LineThrough else null); val url = span.link; if (url != null) withLink(LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(color = colors.accentMark, textDecoration = TextDecoration.Underline)))) { withStyle(span_style) { append(span.text) } } else withStyle(span_style) { append(span.text) } } }
