package work.starlings.android.workspace.docs

/**
 * "What is this listing a listing of", and how to fetch it.
 */
sealed interface DocsListRead {
    /** Query parameters that narrow the listing. */
    val filter: List<Pair<String, String>>
    /**
     * Always appended last in snapshotKey, after the filter pairs.
     */
    val limit: Int

    data class UnderPrefix(val path: String, override val limit: Int = 200) : DocsListRead {
        override val filter: List<Pair<String, String>>
            get() = listOf("prefix" to path)
    }

    data class About(val subject: DocsSubject, override val limit: Int = 100) : DocsListRead {
        override val filter: List<Pair<String, String>>
            get() = listOf("subject" to subject.ref)
    }

    /**
     * With an empty filter, the key is only the limit, e.g. "docs/documents?limit=30".
     */
    data class Recent(override val limit: Int = 30) : DocsListRead {
        override val filter: List<Pair<String, String>>
            get() = emptyList()
    }

    /** Documents whose source is native. */
    data class Written(override val limit: Int = 200) : DocsListRead {
        override val filter: List<Pair<String, String>>
            get() = listOf("source" to "native")
    }

    /** Native documents of the link kind. */
    data class Links(override val limit: Int = 200) : DocsListRead {
        override val filter: List<Pair<String, String>>
            get() = listOf("source" to "native", "source_kind" to "link")
    }

    /** A category, restricted to the sources of one rail half. */
    data class CategoryOnHalf(
        val category: String,
        val half: DocsRailHalf,
        override val limit: Int = 200,
    ) : DocsListRead {
        /**
         * Sources are joined with commas into one value, e.g. two sources "a" and "b" give
         * "source=a,b".
         */
        override val filter: List<Pair<String, String>>
            get() = listOf(
                "category" to category,
                "source" to half.sources.joinToString(","),
            )
    }

    /** Documents that are not filed. */
    data class Unfiled(override val limit: Int = 200) : DocsListRead {
        override val filter: List<Pair<String, String>>
            get() = listOf("unfiled" to "1")
    }

    /** Cache key for this read's snapshot. */
    val snapshotKey: String
        get() =
            if (this is Written && limit == 200) {
                // The default Written read has its own fixed key.
                "docs/written"
            } else {
            // Pairs are joined in filter order, e.g. UnderPrefix("notes") gives
            // "docs/documents?prefix=notes&limit=200". A Written read with another limit lands
            // here too, e.g. "docs/documents?source=native&limit=50".
            buildString {
                append("docs/documents?")
                (filter + ("limit" to limit.toString())).joinToString("&") { "${it.first}=${it.second}" }
                    .also(::append)
            }
        }
}
