package work.starlings.android.workspace.docs

data class DocsGraphEdge(val sourceId: String, val targetId: String) {
    companion object {
        /**
         * Resolve one link and enforce one undirected edge for a document pair. Ordering the key
         * makes duplicate suppression independent of link direction.
         */
        fun resolve(
            sourceId: String,
            targetId: String,
            documentIds: Set<String>,
            seenKeys: MutableSet<String>,
        ): DocsGraphEdge? {
            // Self-links and links to ids outside documentIds never become edges.
            if (sourceId == targetId || sourceId !in documentIds || targetId !in documentIds) return null
            val key = if (DocsGraphLayout.comesBefore(targetId, sourceId)) {
                "$targetId\u0000$sourceId"
            } else {
                "$sourceId\u0000$targetId"
            }
            // The set only accepts a pair once, so the first link's direction is kept and a
            // reverse link is dropped.
            if (!seenKeys.add(key)) return null
            return DocsGraphEdge(sourceId, targetId)
        }
    }
}
