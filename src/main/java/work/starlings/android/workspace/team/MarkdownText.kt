/*
 * Lays out thread markdown in Compose as a column of blocks. Blocks are either passed in or parsed
 * from the raw text, then run through the mention step, and the result is kept across
 * recompositions. Each block gets a top gap chosen from its own kind and the previous block's
 * kind, then a layout chosen by its kind. List items go through Marked. Inline text in every kind
 * except code goes through markdownAnnotated, which turns each span's flags into a SpanStyle or a
 * URL link annotation.
 */
package work.starlings.android.workspace.team

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import work.starlings.android.MarkdownBlock
import work.starlings.android.MarkdownBlockKind
import work.starlings.android.MarkdownSpan
import work.starlings.android.ThreadMarkdown
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType

/**
 * Renders thread markdown as blocks — paragraphs, headings, nested lists, block quotes and
 * code blocks — over a span-level [AnnotatedString], with mentions of [mentionedEmails]
 * highlighted in the accent color. Code blocks are selectable and scroll horizontally.
 */
@Composable
fun MarkdownText(
    text: String,
    mentionedEmails: List<String>,
    modifier: Modifier = Modifier,
    style: TextStyle = StarlingsType.body,
    color: Color = Starlings.colors.primary,
    /** [text] already parsed, e.g. by [MarkdownRendererFactory]. */
    blocks: List<MarkdownBlock>? = null,
): Unit {
    // Recomputed only when one of the three keys changes. When blocks is given, text is not
    // parsed, but it is still a key, so a new text string still reruns the mention step.
    val parsed = remember(text, mentionedEmails, blocks) {
        ThreadMarkdown.highlightingMentions(blocks ?: ThreadMarkdown.parse(text), mentionedEmails)
    }
    // Read once here and passed to every paragraph, heading and quote, so all their inline
    // mentions and links share one accent color.
    val accent = Starlings.colors.accentMark

    Column(modifier = modifier) {
        parsed.forEachIndexed { index, block ->
            // Consecutive list items pack tighter; headings get extra room above.
            val gap = when {
                // The first block gets no top gap; Dp.Unspecified marks that case and becomes 0.dp
                // in the Box padding below.
                index == 0 -> Dp.Unspecified
                // Only item-after-item packs tight. A bullet after an ordered item gets 3.dp,
                // while a bullet after a paragraph falls to else and gets 8.dp.
                block.kind.isItem()
                    && parsed.getOrNull(index - 1)?.kind?.isItem() == true -> 3.dp
                // A heading is never an item, so it always reaches this branch and gets 11.dp
                // unless it is first.
                block.kind is MarkdownBlockKind.Heading -> 11.dp
                else -> 8.dp
            }
            Box(modifier = Modifier.padding(top = if (gap != Dp.Unspecified) gap else 0.dp)) {
                when (val kind = block.kind) {
                    MarkdownBlockKind.Paragraph -> Text(
                        text = markdownAnnotated(block.spans, accent),
                        color = color,
                        style = style,
                    )

                    is MarkdownBlockKind.Heading -> Text(
                        text = markdownAnnotated(block.spans, accent),
                        color = color,
                        style = when (kind.level) {
                            // Levels 3 and above, and any other value, share subheadline. All
                            // heading levels are then forced to bold.
                            1 -> StarlingsType.title3
                            2 -> StarlingsType.headline
                            else -> StarlingsType.subheadline
                        }.copy(fontWeight = FontWeight.Bold),
                    )

                    is MarkdownBlockKind.Bullet -> Marked("•", kind.level, block, style, color)

                    is MarkdownBlockKind.Ordered ->
                        Marked("${kind.number}.", kind.level, block, style, color)

                    // IntrinsicSize.Min sizes the row to its content's height, which gives the
                    // bar's fillMaxHeight a bounded height to match the quote text.
                    MarkdownBlockKind.Quote -> Row(
                        modifier = Modifier.height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A 2.dp vertical bar in the secondary color, the same color used for the
                        // quote text beside it.
                        Box(
                            Modifier
                                .width(2.dp)
                                .fillMaxHeight()
                                .background(Starlings.colors.secondary),
                        )
                        Text(
                            text = markdownAnnotated(block.spans, accent),
                            color = Starlings.colors.secondary,
                            style = style,
                        )
                    }

                    is MarkdownBlockKind.Code -> SelectionContainer {
                        // Code shows kind.text as plain text, not spans, so mentions and inline
                        // styles are not applied here.
                        Text(
                            text = kind.text,
                            color = color,
                            modifier = Modifier
                                .fillMaxWidth()
                                // Long code lines scroll horizontally within the block.
                                .background(
                                    Starlings.colors.primary.copy(alpha = 0.06f),
                                    RoundedCornerShape(StarlingsRadius.field),
                                )
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            style = StarlingsType.footnote.copy(fontFamily = FontFamily.Monospace),
                        )
                    }
                }
            }
        }
    }
}

/** Bullet and ordered items are list items. */
private fun MarkdownBlockKind.isItem(): Boolean =
    this is MarkdownBlockKind.Bullet || this is MarkdownBlockKind.Ordered

/** A list row: the marker in the secondary color, then the item, indented by nesting level. */
@Composable
private fun Marked(marker: String, level: Int, block: MarkdownBlock, style: TextStyle, color: Color) {
    // Indent grows by 14.dp per nesting level, so level 2 starts 28.dp in.
    Row(
        modifier = Modifier.padding(start = (level * 14).dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 14.dp minimum width keeps short markers such as "•" and "1." starting the item text
        // at about the same x. Wider markers such as "10." push the text right.
        Text(
            text = marker,
            color = Starlings.colors.secondary,
            style = style,
            modifier = Modifier.widthIn(min = 14.dp),
        )
        // Uses Starlings.colors.accentMark directly, the same source as the accent that
        // MarkdownText passes to other blocks.
        Text(
            text = markdownAnnotated(block.spans, Starlings.colors.accentMark),
            color = color,
            style = style,
        )
    }
}

/** [ThreadMarkdown] spans → a styled, clickable [AnnotatedString]. */
fun markdownAnnotated(
    spans: List<MarkdownSpan>,
    accent: Color,
): AnnotatedString = buildAnnotatedString {
    // Spans are appended in order, each under its own style, so text order and styling follow the
    // list exactly.
    spans.forEach { span ->
        var style = SpanStyle()
        // The flags stack through merge, where later non-null attributes replace earlier ones. A
        // span that is bold and a mention ends up bold with the accent color.
        if (span.code) style = style.merge(SpanStyle(fontFamily = FontFamily.Monospace))
        if (span.bold) style = style.merge(SpanStyle(fontWeight = FontWeight.Bold))
        if (span.italic) style = style.merge(SpanStyle(fontStyle = FontStyle.Italic))
        if (span.strike) style = style.merge(SpanStyle(textDecoration = TextDecoration.LineThrough))
        if (span.mention != null) {
            style = style.merge(SpanStyle(color = accent, fontWeight = FontWeight.Bold))
        }
        // Links are styled through TextLinkStyles instead of withStyle. Merging in Underline
        // replaces any LineThrough, so a struck link shows only the underline.
        val url = span.link
        if (url != null) {
            // Links take the accent color plus an underline.
            withLink(
                LinkAnnotation.Url(
                    url,
                    TextLinkStyles(
                        style = style
                            .merge(SpanStyle(color = accent))
                            .merge(SpanStyle(textDecoration = TextDecoration.Underline)),
                    ),
                ),
            ) { append(span.text) }
        } else {
            // A span with no flags gets an empty SpanStyle, so it takes the Text's own color and
            // style.
            withStyle(style) { append(span.text) }
        }
    }
}
