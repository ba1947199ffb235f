package work.starlings.android.share

import android.content.Intent
import android.net.Uri

/** What another app shared with this one, read from its `ACTION_SEND` intent. */
object ShareIntake {
    sealed interface Shared {
        /** A page: the shared text is one web address; the subject, when any, is its title. */
        data class Link(val url: String, val title: String?) : Shared

        /** Any other text, kept as a Quick Note. */
        data class Note(val body: String) : Shared

        /** Nothing usable was shared. */
        data object Empty : Shared
    }

    fun parse(intent: Intent?): Shared {
        if (intent?.action != Intent.ACTION_SEND) return Shared.Empty
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            text.isEmpty() -> Shared.Empty
            LINK.matches(text) -> Shared.Link(text, subject)
            else -> Shared.Note(text)
        }
    }

    /** The address's host, shown above the title; the whole address when it has none. */
    fun host(url: String): String = Uri.parse(url).host ?: url

    private val LINK = Regex("https?://\\S+", RegexOption.IGNORE_CASE)
}
