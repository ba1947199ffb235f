package work.starlings.android.core

import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Currency
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import work.starlings.android.StarlingsClock

/**
 * View projection over one generated contract and its records: the rules for detail screens,
 * context chips, footer stamps, support-case and license values, and related-record sections.
 */
object CoreDetail {

    // MARK: - Inputs

    /// The relation fields of a contract qualifying as context chips: a single relation to an
    /// entity whose identity (`CoreFields.identity`) shows an avatar. Multi-relations stay out.
    fun contextRelationFields(
        contract: CoreEntityContract,
        all: List<CoreEntityContract>,
    ): List<CoreFieldContract> = contract.fields.filter { field ->
        if (field.kind != "relation") return@filter false
        // A relation whose target contract is not in [all] yields no chip.
        val related = field.relationEntity?.let { relation ->
            all.firstOrNull { it.id == relation }
        } ?: return@filter false
        CoreFields.identity(related).showsAvatar
    }

    /// The payload's embedded related record for a relation field, when present.
    fun embedded(field: CoreFieldContract, source: JsonObject): JsonObject? =
        CoreRules.relationKey(field)?.let { key -> source[key].coreObject() }

    /// The related record id for a relation field: the raw id when present, else the
    /// embedded record's id. Nil means the field is empty for this record.
    fun relatedId(field: CoreFieldContract, source: JsonObject): String? =
        source[field.name].coreString()
            ?.takeIf { it.isNotEmpty() }
            ?: embedded(field, source)?.coreId?.takeIf { it.isNotEmpty() }

    /// The record a chip renders: an explicit resolution first, else the embedded sub-object,
    /// else a bare id-only placeholder. Nil only when the field is empty.
    fun displayRecord(
        field: CoreFieldContract,
        source: JsonObject,
        resolved: JsonObject?,
    ): JsonObject? {
        // The order is fixed: resolution, then the embedded object, then a placeholder.
        resolved?.let { return it }
        embedded(field, source)?.let { return it }
        val id = relatedId(field, source) ?: return null
        // The placeholder carries only "id", so the chip renders whatever an id-only record
        // yields.
        return JsonObject(mapOf("id" to JsonPrimitive(id)))
    }

    // MARK: - Display

    /// The localized display value of a field, rendered through [record]; country values are
    /// prefixed with their flag. Nil when empty or not derivable.
    fun formatted(
        field: CoreFieldContract,
        record: JsonObject,
        locale: Locale = Locale.getDefault(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String? {
        val base = CoreRules.displayValue(field, record, locale, zone)
            ?.takeIf { it.isNotEmpty() } ?: return null
        if (field.kind != "country") return base
        // A missing value passes as empty text. The plain value is returned when no flag results.
        val code = record[field.name].coreString() ?: ""
        val flag = flag(code) ?: return base
        return "$flag $base"
    }

    /// The flag emoji: the two regional-indicator letters of the country's code, resolved via
    /// `CoreFields.country` (U+1F1E6 is 'A' shifted). Unknown codes, or codes that are not two
    /// letters A–Z, return nil.
    fun flag(stored: String): String? {
        // The flag is built from the code the lookup returns, not from the stored text itself.
        val code = CoreFields.country(stored)?.code ?: return null
        val upper = code.uppercase(Locale.ROOT)
        if (upper.length != 2) return null
        // The offset above is only meaningful for A–Z, so any other character yields no flag.
        if (upper.any { it !in 'A'..'Z' }) return null
        // Each letter is shifted onto the regional indicators. For "DE", 'D' is 3 past 'A', giving
        // U+1F1E9 and then U+1F1EA. toChars is needed because these code points lie above U+FFFF
        // and take a surrogate pair.
        return upper
            .map { String(Character.toChars(it.code - 'A'.code + 0x1F1E6)) }
            .joinToString("")
    }

    /// A list row's secondary line: the entity's `secondary_fields` formatted, empty values
    /// dropped, joined with " · ". Nil when nothing remains.
    fun cardSubtitle(
        target: CoreEntityContract,
        record: JsonObject,
        locale: Locale = Locale.getDefault(),
    ): String? {
        val parts = target.secondaryFields.mapNotNull { name -> target.field(name)?.let { formatted(it, record, locale) } }
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }

    /// The on-state flags for the detail hero: the labels of toggle fields that are true, a
    /// leading "Is " dropped ("Is Customer" reads "Customer").
    fun flags(target: CoreEntityContract, record: JsonObject): List<String> =
        target.fields.filter { field ->
            field.kind == "toggle" && record[field.name].coreBool() == true
        }.map { field ->
            if (field.label.startsWith("Is ")) field.label.removePrefix("Is ") else field.label
        }

    /// Image fields, skipped by the detail rows.
    private val imageFields = listOf("profile_image_url", "logo_image_url", "public_image_url")
    /// Field kinds whose value renders as a multi-line block beneath the label rather than as
    /// a trailing value.
    private val blockKinds = setOf("textarea", "markdown", "stringList")

    /// One rendered detail row, kept alongside its field name.
    data class DetailRow(val name: String, val label: String, val value: String, val block: Boolean)

    /// The detail rows of a record: sections, toggles, hidden fields, the primary and secondary
    /// fields and the image fields are skipped, and empty values drop out.
    fun detailRows(
        target: CoreEntityContract,
        record: JsonObject,
        locale: Locale = Locale.getDefault(),
    ): List<DetailRow> {
        // The primary field is excluded too, since the hero already shows it.
        val reserved = (listOf(target.primaryField) + target.secondaryFields + imageFields).toSet()
        return target.fields.mapNotNull { field ->
            if (field.kind == "section" || field.kind == "toggle" || field.hidden == true || field.name in reserved) return@mapNotNull null
            formatted(field, record, locale)?.let { DetailRow(field.name, field.label, it, field.kind in blockKinds) }
        }
    }

    /// The footer pairs, label-keyed: `Created` and `Updated`, each skipped when the contract
    /// exposes it as a visible field or when the record has no stamp, then the record `ID`
    /// when non-empty.
    fun footerRows(
        contract: CoreEntityContract,
        record: JsonObject,
        locale: Locale = Locale.getDefault(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Pair<FooterLabel, String>> {
        // A stamp the contract already shows as a field isn't repeated in the footer.
        val contractFieldNames = contract.fields.filter { it.hidden != true && it.kind != "section" }
            .map { it.name }.toSet()
        val stamps = buildList<Pair<FooterLabel, String>> {
            for ((name, label) in listOf("created_at" to FooterLabel.CREATED, "updated_at" to FooterLabel.UPDATED)) {
                // A stamp already shown as a visible field is skipped, so it is not repeated.
                if (name in contractFieldNames) continue
                timestamp(record[name].coreString(), locale, zone)
                    ?.let { add(label to it) }
            }
        }
        return buildList {
            addAll(stamps)
            // The ID always follows the stamps, whether or not any stamps were added.
            record.coreId.takeIf { it.isNotEmpty() }?.let { add(FooterLabel.ID to it) }
        }
    }

    /// A stored stamp formatted in the viewer's zone and locale. Blank reads as no stamp
    /// (nil); anything unparseable returns the stored text unchanged.
    fun timestamp(
        raw: String?,
        locale: Locale = Locale.getDefault(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String? {
        // Only the empty string counts as no stamp. Whitespace falls through every parser and
        // comes back as stored.
        val text = raw?.takeIf { it.isNotEmpty() } ?: return null
        // An offset date-time first, then a plain instant, then a calendar date taken at the
        // zone's start of day.
        val instant = runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(text) }.getOrNull()
            ?: runCatching { LocalDate.parse(text).atStartOfDay(zone).toInstant() }.getOrNull()
            ?: return raw
        return StarlingsClock.dateTime(instant, zone, locale)
    }

    /// Which footer label a [footerRows] pair carries.
    enum class FooterLabel { CREATED, UPDATED, ID }

    // MARK: - Licenses

    /// The licenses contract id.
    const val LICENSES = "licenses"

    /// A license's organization name; nil for other contracts or when absent or empty.
    fun licenseOrganization(contract: CoreEntityContract, record: JsonObject): String? {
        if (contract.id != LICENSES) return null
        // The name is read from the embedded organization object, not from a top-level field.
        return record["organization"].coreObject()?.get("name").coreString()?.takeIf { it.isNotEmpty() }
    }

    /// A license's `amount_eur` as a whole-euro currency string; 0 when absent or unparseable.
    fun arr(record: JsonObject, locale: Locale = Locale.getDefault()): String {
        val primitive = record["amount_eur"] as? JsonPrimitive
        val amount = when {
            primitive == null -> 0.0
            // A numeric string such as "1200.5" is parsed. A JSON null, an object or an array
            // counts as 0.
            primitive.isString -> primitive.content.toDoubleOrNull() ?: 0.0
            else -> primitive.doubleOrNull ?: 0.0
        }
        val format = NumberFormat.getCurrencyInstance(locale)
        // The currency must be set before the fraction digits, because assigning a currency resets
        // them to that currency's default of two. The locale still decides symbol placement and
        // grouping.
        format.currency = Currency.getInstance("EUR")
        format.maximumFractionDigits = 0
        format.minimumFractionDigits = 0
        // With no fraction digits, NumberFormat rounds half-even. For example 1234.6 reads
        // "€1,235" in Locale.US, and 1200.5 reads "€1,200".
        return format.format(amount)
    }

    /// A license's seat count with any `.0` removed; empty when absent.
    fun seats(record: JsonObject): String =
        record["seats"].coreString()?.replace(".0", "") ?: ""

    /// `is_active` when it is a JSON boolean; false otherwise, string values included.
    fun licenseActive(record: JsonObject): Boolean =
        (record["is_active"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false

    /// A license's stored renewal date.
    fun renewal(record: JsonObject): String? = record["renewal_date"].coreString()

    // MARK: - Support cases — the reply action's rules

    /// The support cases contract id.
    const val SUPPORT_CASES = "support_cases"
    /// The address copied on every support reply.
    const val CAPTURE_ADDRESS = "cc@capture.example"

    /// A support case's customer email: the edited values first, else the record's
    /// `customer_email`; trimmed, nil when blank.
    fun customerEmail(values: Map<String, JsonElement?>, record: JsonObject): String? {
        // The edited values are read first, and the record is consulted only when they give no
        // string.
        val raw = values["customer_email"].coreString() ?: record["customer_email"].coreString()
        val trimmed = raw.orEmpty().trim()
        return trimmed.ifEmpty { null }
    }

    /// The composed `mailto:` for a support case's reply action, copying [CAPTURE_ADDRESS];
    /// nil when there is no customer email to reply to. The subject reads "Re: subject",
    /// prefixed with "[short_id] " when the case has one.
    fun replyMailto(values: Map<String, JsonElement?>, record: JsonObject): String? {
        val customer = customerEmail(values, record) ?: return null
        val short = readTrimmed(values, record, "short_id")
        val subject = readTrimmed(values, record, "subject")
        // With short id "C-12" and subject "Login" this reads "[C-12] Re: Login". A missing
        // subject still leaves "Re: ".
        val label = (if (short.isEmpty()) "" else "[$short] ") + "Re: " + subject
        // Only the recipient is encoded with path set, so a '+' in the customer address stays
        // literal. The cc and subject encode '+' as %2B and spaces as %20.
        return "mailto:" + encode(customer, true) +
            "?cc=" + encode(CAPTURE_ADDRESS) + "&subject=" + encode(label)
    }

    /**
     * A value missing from both sources reads as the empty string, never nil.
     */
    private fun readTrimmed(values: Map<String, JsonElement?>, record: JsonObject, key: String): String =
        (values[key].coreString()
            ?: record[key].coreString())?.trim().orEmpty()

    /// Percent-encodes the UTF-8 bytes of [text], keeping ASCII letters and digits, `-._~`
    /// and `@`; [path] also keeps `+`.
    private fun encode(text: String, path: Boolean = false): String = buildString {
        for (byte in text.toByteArray(Charsets.UTF_8)) {
            val c = byte.toInt().toChar()
            // Non-ASCII text is always escaped: every byte of a multi-byte UTF-8 sequence is
            // negative, and once widened to a char it could pass isLetterOrDigit, so the sign
            // check keeps it out. For example "é" becomes "%C3%A9".
            if (byte >= 0 && (c.isLetterOrDigit() || c in "-._~" || c == '@' || path && c == '+')) {
                append(c)
            } else {
                append('%')
                // The mask maps the signed byte into 0..255. Without it a negative byte formats as
                // eight hex digits ("FFFFFFC3") instead of two.
                append("%02X".format(byte.toInt() and 0xFF))
            }
        }
    }

    // MARK: - Related sections

    /// How a related-record creation is presented: a contract-described form, or the host's
    /// web create path.
    sealed interface Creation {
        /// Show `target`'s create operation with `initialValues` placed. [linkField] is a field on
        /// the *source* that the freshly-created row becomes the value of; `null` when the source
        /// has no such relation.
        data class Form(val target: CoreEntityContract, val initialValues: Map<String, JsonElement?>, val linkField: String?) : Creation

        data class Web(val url: String) : Creation
    }

    /// Where a section's create action comes from. Nil when the section is read-only or the
    /// target entity cannot create; the web path when the target contract is unknown or no
    /// value and no source link can be placed; otherwise a form with the create defaults and
    /// the backlink to the source prefilled.
    fun creation(
        section: CoreRelatedSection,
        source: CoreEntityContract,
        sourceId: String,
        all: List<CoreEntityContract>,
        createDefaults: Map<String, String>,
        coreOrigin: String?,
    ): Creation? {
        // Only an explicit false blocks creation; a missing access or canWrite allows it.
        if (section.access?.canWrite == false) return null

        // The web URL is built lazily, only on the paths that fall back to it.
        fun web(): Creation? = webCreateUrl(section, sourceId, createDefaults, coreOrigin)?.let(Creation::Web)
        // An unknown target goes to the web path without a canCreate check.
        val target = all.firstOrNull { it.id == section.entity } ?: return web()
        if (!target.canCreate) return null
        // The first target field that is the prefill field or relates back to the source.
        val backlink = target.fields.firstOrNull {
            // The prefill field matches whatever its kind. The first field matching either test
            // becomes the backlink.
            it.name == section.create?.prefillField ||
                (it.relationEntity == source.id && (it.kind == "relation" || it.kind == "multiRelation"))
        }
        // A source relation onto the target entity, which the new row becomes the value of.
        val sourceLink = source.fields.firstOrNull {
            it.relationEntity == target.id && it.kind == "relation"
        }?.name
        val values = buildMap<String, JsonElement?> {
            // Defaults naming no target field are dropped. A backlink put afterwards overrides a
            // default with the same name.
            for ((field, value) in createDefaults) target.field(field)?.let { put(field, relationValue(value, it)) }
            if (backlink != null) put(backlink.name, relationValue(sourceId, backlink))
        }
        // A form is offered only when there is something to place: a default, a backlink, or a
        // source link. Otherwise the web path is used.
        if (values.isEmpty() && sourceLink == null) return web()
        return Creation.Form(target, values, sourceLink)
    }

    /**
     * A multi-relation takes the id as a one-element array; a single relation takes the bare id.
     */
    private fun relationValue(id: String, field: CoreFieldContract): JsonElement =
        if (field.kind == "multiRelation") JsonArray(listOf(JsonPrimitive(id))) else JsonPrimitive(id)

    /// The noun a create action names: the target's singular label, else the section label.
    fun createEntityName(section: CoreRelatedSection, all: List<CoreEntityContract>): String =
        all.firstOrNull { it.id == section.entity }?.singularLabel ?: section.label

    /// The host web create URL: the origin (trailing slashes trimmed) and the section's web
    /// path, with the create defaults and the prefill field set to the source id as a
    /// key-sorted, percent-encoded query. Nil without a `create` or an origin.
    fun webCreateUrl(
        section: CoreRelatedSection,
        sourceId: String,
        createDefaults: Map<String, String>,
        coreOrigin: String?,
    ): String? {
        val create = section.create ?: return null
        // Trimming trailing slashes keeps "host/" plus "/path" from producing a double slash.
        val origin = coreOrigin?.trimEnd('/') ?: return null
        val values = createDefaults.toMutableMap()
        // The prefill field overrides a create default stored under the same key.
        create.prefillField?.let { values[it] = sourceId }
        val path = if (create.webPath.startsWith("/")) create.webPath else "/" + create.webPath
        // Keys are sorted so the same inputs always give the same URL.
        val query = values.toSortedMap().entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }
        // No '?' is added when there are no query pairs.
        return if (query.isEmpty()) "$origin$path" else "$origin$path?$query"
    }

    enum class RelatedPresentation { List, Compact, Timeline, Cards }
    /**
     * A missing or unrecognised presentation falls back to List.
     */
    fun relatedPresentation(section: CoreRelatedSection): RelatedPresentation = when (section.presentation) {
        "compact" -> RelatedPresentation.Compact
        "timeline" -> RelatedPresentation.Timeline
        "cards" -> RelatedPresentation.Cards
        else -> RelatedPresentation.List
    }

    /// A list row's detail text: the tag, else the subtitle; nil when empty.
    fun listDetail(item: CoreRelatedItem): String? = (item.tag ?: item.subtitle)?.takeIf { it.isNotEmpty() }

    /// A symbol name for an interaction `tag`, or null when the tag is not a mapped
    /// interaction type.
    fun interactionSymbol(tag: String?): String? = when (tag?.lowercase()) {
        "web" -> "globe"
        "note" -> "note.text"
        "call" -> "phone"
        "email" -> "envelope"
        "meeting" -> "person.2"
        else -> null
    }

    /// The timeline row's text, top-down: the capitalized interaction type then the subtitle
    /// when the tag maps to a symbol, else the subtitle alone, else the raw `tag`.
    fun timelineLines(item: CoreRelatedItem): List<String> {
        // Interaction types are title-cased, so "EMAIL" reads "Email". Tags that do not map are
        // never capitalized.
        val kind = interactionSymbol(item.tag)?.let { item.tag?.let(::capitalized) }
        val subtitle = item.subtitle
        return when {
            kind != null && subtitle != null -> listOf(kind, subtitle)
            kind != null -> listOf(kind)
            subtitle != null -> listOf(subtitle)
            else -> listOfNotNull(item.tag)
        }
    }

    ///每个词首字母大写：Locale.ROOT 的程序化规则——codes 是受控词表，不是用户文本。
    private fun capitalized(text: String): String =
        text.lowercase(Locale.ROOT)
            .split(" ")
            .joinToString(" ") { w -> w.replaceFirstChar { it.titlecase(Locale.ROOT) } }
}
