/*
 * Holds one markdown block: its kind and its ordered inline spans.
 */
package work.starlings.android

data class MarkdownBlock(val kind: MarkdownBlockKind, val spans: List<MarkdownSpan>)
