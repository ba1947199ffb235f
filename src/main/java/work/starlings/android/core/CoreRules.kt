/*
 * Holds stateless rules that record screens apply to entity contracts and JSON records: which
 * entities are listed, how fields group into sections, when a field is shown or editable, how
 * stored values become display text, and how a list is filtered, searched and sorted. A form
 * typically calls seededValues to fill defaults, requiredPresent to gate saving and payload to
 * build what is sent, with text clipping typed input. Locale, zone and clock parameters default to
 * the device settings and current time, so callers can fix them. SortOrder's companion chooses
 * only orders a contract can support.
 */
package work.starlings.android.core

import java.text.Collator
import java.text.Normalizer
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import work.starlings.android.StarlingsClock

object CoreRules {
    /**
     * Label given to the group of fields that name no section.
     */
    const val OVERVIEW = "Overview"

    /**
     * Entities in this set are excluded by blockEntities even when listable, and workSubjectKind
     * maps only two of them.
     */
    val workEntities = setOf("projects", "leads", "organizations", "contacts")
    /**
     * Kinds isEditable accepts before its per-kind checks; "section" is absent, so section heading
     * rows never become editors.
     */
    val editableKinds = setOf(
        "text", "textarea", "markdown", "email", "url", "number", "toggle", "select", "date",
        "datetime", "relation", "multiRelation", "stringList", "country", "industry",
        "characteristics", "image", "svg",
    )

    /**
     * One form section: id is the section key or the unsectioned sentinel, label its heading, and
     * fields keep contract order.
     */
    data class FieldGroup(val id: String, val label: String, val fields: List<CoreFieldContract>)

    fun blockEntities(contracts: List<CoreEntityContract>): List<CoreEntityContract> =
        contracts.filter { it.canList && it.id !in workEntities }

    /**
     * Returns null for every other entity, including organizations and contacts.
     */
    fun workSubjectKind(entity: String): String? =
        when (entity) {
            "leads" -> "lead"
            "projects" -> "project"
            else -> null
        }

    /**
     * Groups fields by section in first-seen order. For example, fields [name with no section, a
     * section row "billing" labelled "Billing", vat in section "billing"] give Overview:[name]
     * then Billing:[vat]. A heading row seen before its fields fixes that group's position and
     * label.
     */
    fun fieldGroups(contract: CoreEntityContract): List<FieldGroup> {
        // Section rows supply heading labels by key, so a heading is found even when its row comes
        // after the fields that name it.
        val headings = contract.fields.filter { it.kind == "section" }.associate { it.name to it.label }
        val order = mutableListOf<String>()
        val labelByKey = mutableMapOf<String, String>()
        val fieldsByKey = mutableMapOf<String, MutableList<CoreFieldContract>>()

        // Registers a key only once, so the first label seen wins and later duplicates keep the
        // original slot in order.
        fun ensure(key: String, label: String) {
            if (key in labelByKey) return
            order += key
            labelByKey[key] = label
            fieldsByKey[key] = mutableListOf()
        }
        for (field in contract.fields) {
            if (field.kind == "section") {
                ensure(field.name, field.label)
                continue
            }
            // Fields whose section is null or empty share one sentinel key, labelled OVERVIEW.
            val key = if (field.section.isNullOrEmpty()) "__unsectioned_fields__" else field.section
            val label = if (key == "__unsectioned_fields__") {
                OVERVIEW
            } else {
                // Without a heading row, the label is built from the key by capitalizing the first
                // letter of each non-empty piece.
                headings[key] ?: key.split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString(" ") { word ->
                    if (word.isEmpty()) word else word[0].uppercaseChar() + word.substring(1)
                }
            }
            ensure(key, label)
            // getValue cannot fail here because ensure ran for this key just above.
            fieldsByKey.getValue(key) += field
        }
        // Groups left without fields, such as headings nobody references, are dropped after
        // mapping.
        return order.map { FieldGroup(it, labelByKey.getValue(it), fieldsByKey.getValue(it)) }
            .filter { it.fields.isNotEmpty() }
    }

    /**
     * Order matters: the hidden rules, card exclusion and members rule apply to everyone; after
     * those, writers see every field, while readers see only fields that have something to
     * display.
     */
    fun isFieldVisible(
        field: CoreFieldContract,
        contract: CoreEntityContract,
        record: JsonObject,
        values: Map<String, JsonElement>,
        canWrite: Boolean = contract.canUpdate,
        carded: Set<String> = emptySet(),
    ): Boolean {
        if (field.hidden == true || field.name in CoreFields.hiddenFieldNames(contract, canWrite)) return false
        // Fields already shown on cards are skipped only for viewers who cannot write.
        if (!canWrite && field.name in carded) return false
        // Member pickers appear only when responsible_party in the current values is "team"; a
        // missing value counts as not team.
        if (field.optionsSource == "members" && coreString(values["responsible_party"]) ?: "" != "team") return false
        if (canWrite) return true
        // Readers see birthday_month only when CoreFields.birthday finds a birthday in the record,
        // regardless of this field's own value.
        if (field.name == "birthday_month") return CoreFields.birthday(record) != null
        val display = displayValue(field, record)
        return display != null && display.isNotEmpty()
    }

    /**
     * Blank or whitespace-only input is returned untouched; otherwise the capitalized words are
     * joined with spaces, falling back to the trimmed input if nothing remains.
     */
    fun industryLabel(stored: String): String {
        val input = stored.trim()
        if (input.isEmpty()) return stored
        return input.removePrefix("").split(*charArrayOf())
            .filter { it.isNotEmpty() }
            .joinToString(" ") { if (it.isEmpty()) it else it[0].uppercaseChar() + it.substring(1) }
            .ifEmpty { input }
    }

    /**
     * Unlike industryLabel, this neither trims nor drops empty pieces.
     */
    fun characteristicLabel(name: String): String =
        name.split(*charArrayOf()).joinToString(" ") { word ->
            if (word.isEmpty()) word else word[0].uppercaseChar() + word.substring(1)
        }

    /**
     * An object keeps the keys whose value reads as true, an array keeps its string entries; both
     * are returned sorted, and any other shape gives an empty list.
     */
    fun characteristicNames(value: JsonElement?): List<String> =
        when (value) {
            is JsonObject -> value.filter { coreBool(it.value) == true }.keys.sorted()
            is JsonArray -> value.mapNotNull { coreString(it) }.sorted()
            else -> emptyList()
        }

    /**
     * Names the record key that holds the expanded related object; null when the field has no
     * relationEntity, and an explicit relationKey overrides the derived name.
     */
    fun relationKey(field: CoreFieldContract): String? {
        val entity = field.relationEntity ?: return null
        return field.relationKey ?: if (entity.endsWith("")) entity.dropLast(1) else entity
    }

    /**
     * For relations the expanded related object is tried first, using name and then title; when
     * that yields nothing, the raw value under the field's own name is used instead.
     */
    fun displayValue(
        field: CoreFieldContract,
        record: JsonObject,
        locale: Locale = Locale.getDefault(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String? {
        if (field.kind == "relation" || field.kind == "multiRelation") {
            relationKey(field)?.let { key ->
                if (field.kind == "multiRelation") {
                    val names = coreArray(record[key]).orEmpty()
                        .mapNotNull { element ->
                            val related = coreObject(element)
                            coreString(related?.get("name")) ?: coreString(related?.get("title"))
                        }
                    // An empty list of names does not return, so control falls through to the raw
                    // value.
                    if (names.isNotEmpty()) return names.joinToString(", ")
                } else {
                    coreObject(record[key])?.let { related ->
                        return coreString(related["name"]) ?: coreString(related["title"])
                    }
                }
            }
        }
        val value = record[field.name] ?: return null
        // An explicit JSON null is treated like an absent key.
        if (value == JsonNull) return null
        return when (value) {
            is JsonPrimitive -> {
                // Booleans are checked before numbers, so a true value shows as "Yes" rather than
                // being formatted as a number.
                coreBool(value)?.let { return if (it) "Yes" else "" }
                if (!value.isString) {
                    // A non-string primitive that does not parse as a Double gives null.
                    value.content.toDoubleOrNull()?.let { number(field, it, record, locale) }
                } else {
                    stringDisplay(field, value.content, locale, zone)
                }
            }
            is JsonArray -> value.mapNotNull { coreString(it) }
                .takeIf { it.isNotEmpty() }?.joinToString(", ")
            is JsonObject -> null
        }
    }

    /**
     * The currency code is chosen by field name, and total_amount takes the record's own currency;
     * fields with no code use the locale's plain number format.
     */
    private fun number(field: CoreFieldContract, raw: Double, record: JsonObject, locale: Locale): String {
        val code = when (field.name) {
            "amount_eur" -> ""
            "total_amount" -> coreString(record["currency"]) ?: ""
            else -> null
        }
        if (code != null) {
            // Currency.getInstance throws for an unknown code, and runCatching turns any failure
            // into CoreValues.number output.
            return runCatching {
                NumberFormat.getCurrencyInstance(locale)
                    .apply { currency = Currency.getInstance(code) }
                    .format(raw)
            }.getOrElse { CoreValues.number(raw) }
        }
        return NumberFormat.getNumberInstance(locale).format(raw)
    }

    /**
     * A matching option label wins over kind-specific formatting, and when neither yields text the
     * raw string is returned, so the result is never null. Dates are parsed as ISO local dates and
     * shown in the locale's LONG style; unparseable dates fall back to the raw text.
     */
    private fun stringDisplay(
        field: CoreFieldContract,
        value: String,
        locale: Locale,
        zone: ZoneId,
    ): String =
        field.options?.firstOrNull { it.value == value }?.label
            ?: when (field.kind) {
                "country" -> CoreCountries.name(value)
                "industry" -> industryLabel(value)
                "date" -> runCatching { LocalDate.parse(value) }.getOrNull()
                    ?.let { DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale).format(it) }
                "datetime" -> CoreFields.instant(value)?.let { StarlingsClock.dateTime(it, zone, locale) }
                else -> null
            }
            ?: value

    /**
     * Toggles compare "true" or "false", treating a missing or unreadable value as false, so a
     * "false" filter also matches records lacking the field. Other kinds need an exact string
     * match, and missing or null values never match.
     */
    fun matches(record: JsonObject, field: String, value: String, kind: String): Boolean =
        if (kind == "toggle") (coreBool(record[field]) ?: false).toString() == value
        else {
            val raw = record[field]
            raw != null && raw != JsonNull && coreString(raw) == value
        }

    /**
     * NFD decomposition followed by a lowercase in the ROOT locale gives search text that does not
     * depend on the device language.
     */
    fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace("".toRegex(), "")
            .lowercase(Locale.ROOT)

    /**
     * Applies filters, then search, then sorting, and returns a new list without changing the
     * input.
     */
    fun visibleRecords(
        records: List<JsonObject>,
        contract: CoreEntityContract,
        query: String,
        filters: Map<String, String>,
        order: SortOrder,
        locale: Locale = Locale.getDefault(),
    ): List<JsonObject> {
        var result = records
        // Filters that name a field the contract does not define are dropped silently rather than
        // matching nothing.
        val activeFilters = filters.mapNotNull { (field, value) ->
            contract.field(field)?.let { Triple(field, value, it.kind) }
        }
        if (activeFilters.isNotEmpty()) {
            // Every active filter must match, so filters combine as AND.
            result = result.filter { record -> activeFilters.all { (f, v, k) -> matches(record, f, v, k) } }
        }
        // The query is trimmed and folded like the record text; a blank query skips the search
        // step.
        fold(query.trim()).let { term ->
            if (term.isNotEmpty()) {
                result = result.filter { record ->
                    fold(record.values.joinToString(" ") { CoreValues.searchableText(it) }).contains(term)
                }
            }
        }
        // SECONDARY strength ignores case differences but keeps accented letters distinct.
        val collator = Collator.getInstance(locale).apply { strength = Collator.SECONDARY }
        fun name(record: JsonObject) = coreDisplayName(record, contract.primaryField)
        // created_at is compared as a plain string, so order is lexical, and records without it
        // get an empty string that sorts first for OLDEST and last for NEWEST.
        fun created(record: JsonObject) = coreString(record["created_at"]).orEmpty()
        // Empty when the contract has no dateField or the record lacks a value for it.
        fun date(record: JsonObject) = contract.dateField?.let { coreString(record[it]).orEmpty() }.orEmpty()
        // Undated records go last in both directions, and equal dates tie-break by name ascending
        // even in descending order. For example, dates [none, "b", "a"] ascending give "a", "b",
        // none.
        fun byDate(ascending: Boolean) = Comparator<JsonObject> { a, b ->
            val da = date(a)
            val db = date(b)
            when {
                da.isEmpty() != db.isEmpty() -> if (da.isEmpty()) 1 else -1
                da == db -> collator.compare(name(a), name(b))
                ascending -> da.compareTo(db)
                else -> db.compareTo(da)
            }
        }
        val comparator: Comparator<JsonObject> = when (order) {
            SortOrder.NEWEST -> compareByDescending(::created)
            SortOrder.OLDEST -> compareBy(::created)
            SortOrder.DATE_ASCENDING -> byDate(true)
            SortOrder.DATE_DESCENDING -> byDate(false)
            SortOrder.NAME_ASCENDING -> Comparator { a, b -> collator.compare(name(a), name(b)) }
            SortOrder.NAME_DESCENDING -> Comparator<JsonObject> { a, b ->
                collator.compare(name(a), name(b))
            }.reversed()
        }
        // sortedWith is stable, so records that compare equal keep their filtered order.
        return result.sortedWith(comparator)
    }

    /**
     * Builds short subtitle lines for a list row, with special rules for organizations and
     * contacts.
     */
    fun rowDetails(contract: CoreEntityContract, record: JsonObject): List<String> {
        if (contract.id == "organizations") {
            val name = coreDisplayName(record, contract.primaryField, contract.singularLabel)
            // A legal name that differs from the display name, ignoring case, becomes the only
            // detail line.
            coreString(record["legal_name"])?.trim()
                ?.takeIf { it.isNotEmpty() && !it.equals(name, ignoreCase = true) }
                ?.let { return listOf(it) }
            // Country is never shown among organization details.
            return contract.secondaryFields
                .filterNot { it == "country" }
                .mapNotNull { key ->
                    coreString(record[key])
                        ?.let { if (contract.field(key)?.kind == "industry") industryLabel(it) else it }
                }
                .filter { it.isNotEmpty() }
        }
        if (contract.id == "contacts") {
            // Contacts show the organization name and the company role, trimmed, with blanks
            // dropped.
            return listOf(
                coreString(coreObject(record["organization"])?.get("name")),
                coreString(record["company_role"]),
            ).mapNotNull { it?.trim() }.filter { it.isNotEmpty() }
        }
        // Other entities list their secondary fields in order, relabelling industry values and
        // dropping empty strings.
        return contract.secondaryFields.mapNotNull { key ->
            coreString(record[key])
                ?.let { if (contract.field(key)?.kind == "industry") industryLabel(it) else it }
        }.filter { it.isNotEmpty() }
    }

    /**
     * Adds defaults only for fields absent from source, so supplied values, even JSON null, are
     * left untouched.
     */
    fun seededValues(
        contract: CoreEntityContract,
        source: Map<String, JsonElement>,
        today: LocalDate = LocalDate.now(),
        now: Instant = Instant.now(),
    ): Map<String, JsonElement> =
        source.toMutableMap().also { values ->
            for (field in contract.fields) {
                // containsKey is used rather than a null check, so an explicit JsonNull in source
                // is kept as is.
                if (field.hidden == true || values.containsKey(field.name)) continue
                // A select defaults to its first option's value, while date and datetime fields
                // are seeded only when required.
                when (field.kind) {
                    "toggle" -> values[field.name] = JsonPrimitive(false)
                    "select" -> values[field.name] = JsonPrimitive(field.options?.firstOrNull()?.value ?: "")
                    "multiRelation" -> values[field.name] = JsonArray(emptyList())
                    "characteristics" -> values[field.name] = JsonObject(emptyMap())
                    "date" -> if (field.required == true) values[field.name] = JsonPrimitive(today.toString())
                    "datetime" -> if (field.required == true) values[field.name] = JsonPrimitive(CoreFields.iso(now))
                    else -> Unit
                }
            }
        }

    /**
     * Includes only writable, non-section fields, and fields missing from values are left out
     * entirely rather than sent as null.
     */
    fun payload(contract: CoreEntityContract, values: Map<String, JsonElement>): Map<String, JsonElement> =
        buildMap {
            for (field in contract.fields) {
                if (field.kind == "section" || field.hidden == true || field.readOnly == true) continue
                val value = values[field.name] ?: continue
                val raw = coreString(value)
                when {
                    // An empty relation string is sent as JsonNull so the link is cleared.
                    field.kind == "relation" && raw == "" -> this[field.name] = JsonNull
                    // Member fields are cleared unless responsible_party is "team", matching the
                    // visibility rule in isFieldVisible.
                    field.optionsSource == "members" && (coreString(values["responsible_party"]) ?: "") != "team" ->
                        this[field.name] = JsonNull
                    // An optional field's empty string becomes null, while a required field keeps
                    // its value for requiredPresent to judge.
                    field.required != true && raw == "" -> this[field.name] = JsonNull
                    else -> this[field.name] = value
                }
            }
        }

    /**
     * Checks required, visible, writable fields: non-string primitives always count, strings must
     * be non-blank after trimming, arrays must be non-empty and any object counts.
     */
    fun requiredPresent(contract: CoreEntityContract, values: Map<String, JsonElement>): Boolean =
        contract.fields.filter {
            it.required == true && it.kind != "section" && it.hidden != true && it.readOnly != true
        }.all { field ->
            when (val value = values[field.name]) {
                null, JsonNull -> false
                is JsonPrimitive -> !value.isString || value.content.trim().isNotEmpty()
                is JsonArray -> value.isNotEmpty()
                is JsonObject -> true
            }
        }

    fun isEditable(
        field: CoreFieldContract,
        contract: CoreEntityContract,
        canWrite: Boolean = contract.canUpdate,
    ): Boolean {
        // Writing must be allowed, the field must not be read-only, and its kind must be in
        // editableKinds before the kind-specific checks run.
        if (!canWrite || field.readOnly == true || field.kind !in editableKinds) return false
        // Selects need member options or static options with no other source, industry needs
        // options, and relations need a target entity.
        return when (field.kind) {
            "select" -> field.optionsSource == "members" || (field.optionsSource == null && !field.options.isNullOrEmpty())
            "relation", "multiRelation" -> field.relationEntity != null
            "industry" -> !field.options.isNullOrEmpty()
            else -> true
        }
    }

    /**
     * Clips typed input to maxLength UTF-16 characters; with no limit the text is kept whole.
     */
    fun text(field: CoreFieldContract, typed: String): JsonPrimitive =
        JsonPrimitive(field.maxLength?.let { typed.take(it) } ?: typed)

    /**
     * Formats with the locale's grouping separators.
     */
    fun count(count: Int, locale: Locale = Locale.getDefault()): String =
        NumberFormat.getIntegerInstance(locale).format(count)

    /**
     * Returns null for blank input, otherwise the trimmed text.
     */
    fun searchQuery(text: String): String? = text.trim().takeIf { it.isNotEmpty() }

    /**
     * Keeps only results whose entity id belongs to one of the given contracts.
     */
    fun allowed(results: List<CoreSearchResult>, contracts: List<CoreEntityContract>): List<CoreSearchResult> {
        val reachable = contracts.map { it.id }.toSet()
        return results.filter { it.entity in reachable }
    }

    /**
     * id is the stored key that of reads back, and title is the menu label.
     */
    enum class SortOrder(val id: String, val title: String) {
        NEWEST("newest", "Newest first"),
        OLDEST("oldest", "Oldest first"),
        DATE_ASCENDING("dateAscending", "Date: earliest first"),
        DATE_DESCENDING("dateDescending", "Date: latest first"),
        NAME_ASCENDING("nameAscending", "Name A to Z"),
        NAME_DESCENDING("nameDescending", "Name Z to A");

        val usesDateField: Boolean
            get() = this == DATE_ASCENDING || this == DATE_DESCENDING

        companion object {
            /**
             * An unknown or null id gives null.
             */
            fun of(id: String?): SortOrder? = entries.firstOrNull { it.id == id }

            /** What this entity's screen can honestly order by. */
            fun offered(contract: CoreEntityContract): List<SortOrder> =
                entries.filterNot { it.usesDateField && contract.dateField == null }

            /** The saved order, falling back to one this entity can honour. */
            fun initial(saved: String?, contract: CoreEntityContract): SortOrder {
                // Falls back to NEWEST for an unknown id, and for a date order when the contract
                // has no dateField, consistent with offered.
                val order = of(saved) ?: NEWEST
                return if (order.usesDateField && contract.dateField == null) NEWEST else order
            }
        }
    }

    const val SEARCH_DEBOUNCE_MS = 250L
}
