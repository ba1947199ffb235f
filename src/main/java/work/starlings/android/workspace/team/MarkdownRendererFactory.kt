package work.starlings.android.workspace.team

import android.util.LruCache
import work.starlings.android.MarkdownBlock
import work.starlings.android.ThreadMarkdown

/** Message bodies parsed once per message and text, so scrolling back over them doesn't parse again. */
internal object MarkdownRendererFactory {
    private val parsed = LruCache<String, Pair<String, List<MarkdownBlock>>>(256)

    fun forMessage(id: String, text: String): List<MarkdownBlock> {
        parsed.get(id)?.takeIf { it.first == text }?.let { return it.second }
        return ThreadMarkdown.parse(text).also { parsed.put(id, text to it) }
    }
}
