package work.starlings.android.core.ui

/**
 * Where we are in the app — decoded from route fields, encoded back into them. One sealed type so
 * every switch on the doors is exhaustive.
 */
sealed interface CoreDoor {
    /** The page door. */
    data object Page : CoreDoor

    /** The search door. */
    data object Search : CoreDoor

    /** An entity. */
    data class Entity(val id: String) : CoreDoor

    /** A new record of [entity], optionally prefilled, optionally linked to another record's field. */
    data class New(val entity: String, val prefill: String? = null, val link: Link? = null) : CoreDoor {
        /**
         * All three fields are needed; decode drops a link with any field missing.
         */
        data class Link(val entity: String, val id: String, val field: String)
    }

    /** A single record, with an optional title. */
    data class Record(val entity: String, val id: String, val title: String?) : CoreDoor

    companion object {
        /** Encode as route fields. */
        fun encode(door: CoreDoor): Map<String, String?> = when (door) {
            // Each case writes exactly the keys its decode branch reads, so decode(encode(door))
            // gives back an equal door.
            Page -> mapOf("door" to "page")
            Search -> mapOf("door" to "search")
            is Entity -> mapOf("door" to "entity", "entity" to door.id)
            is New -> mapOf(
                "door" to "new",
                "entity" to door.entity,
                "prefill" to door.prefill,
                "linkEntity" to door.link?.entity,
                "linkId" to door.link?.id,
                "linkField" to door.link?.field,
            )
            is Record -> mapOf("door" to "record", "entity" to door.entity, "id" to door.id, "title" to door.title)
        }

        /** Decode from route fields. Null for an unknown door or missing required params. */
        fun decode(fields: (String) -> String?): CoreDoor? = when (fields("door")) {
            // Route fields with no door key are not a door at all, as opposed to a door missing
            // its required params.
            null -> null
            "page" -> Page
            "entity" -> fields("entity")?.let(::Entity)
            "search" -> Search
            "record" -> {
                val entity = fields("entity")
                val id = fields("id")
                // Title is optional; a missing title decodes to null, as encode writes it.
                if (entity == null || id == null) null else Record(entity, id, fields("title"))
            }
            "new" -> {
                // The return exits decode itself, so a new door without an entity decodes to null.
                val entity = fields("entity") ?: return null
                val linkEntity = fields("linkEntity")
                val linkId = fields("linkId")
                val linkField = fields("linkField")
                // A partial link is dropped rather than failing the decode, so the new door still
                // opens, unlinked.
                val link = if (linkEntity == null || linkId == null || linkField == null) null
                    else New.Link(linkEntity, linkId, linkField)
                New(entity, fields("prefill"), link)
            }
            else -> null
        }
    }
}
