package work.starlings.android.workspace.docs

import java.io.File

/**
 * On-device draft storage, one markdown file per key under [directory], named by a
 * sanitised form of the key so the file name never carries a path component.
 * All I/O is best-effort: every failure degrades to a soft miss and nothing throws.
 */
class DocsDrafts(private val directory: File) {

    /** The saved draft for [key], or null when there is none / it cannot be read. */
    fun read(key: String): String? {
        return runCatching { file(key).takeIf { it.exists() }?.readText() }.getOrNull()
    }

    /** Stores [body] as the draft for [key], replacing any previous one via
     *  write-then-rename so a partial write is never read back as the whole draft.
     *  Failures are swallowed. */
    fun write(key: String, body: String) {
        runCatching {
            directory.mkdirs()
            val target = file(key)
            // Same directory as the draft, so the rename stays within it; the ".md.tmp" suffix
            // never matches another key's ".md" file.
            val temp = File(directory, target.name + ".tmp")
            temp.writeText(body)
            // If the rename fails, the temp file is removed and any earlier draft stays as it was.
            if (!temp.renameTo(target)) temp.delete()
        }
    }

    /** Discards the draft for [key]. A missing draft is a no-op. */
    fun clear(key: String) {
        runCatching { file(key).delete() }
    }

    /**
     * Keys differing only in replaced characters share one file: "a/b" and "a.b" both map to
     * "a_b.md".
     */
    private fun file(key: String): File = File(directory, "${safe(key)}.md")

    companion object {
        /** Reduces [key] to letters, digits and hyphen (everything else becomes `_`) so
         *  it can never walk out of the drafts directory. */
        fun safe(key: String): String = buildString {
            // Code points, not chars, so a surrogate pair is kept whole or replaced by a single
            // `_`.
            key.codePoints().forEach { codePoint ->
                if (Character.isLetterOrDigit(codePoint).not() && codePoint != '-'.code) {
                    append('_')
                } else {
                    appendCodePoint(codePoint)
                }
            }
        }
    }
}
