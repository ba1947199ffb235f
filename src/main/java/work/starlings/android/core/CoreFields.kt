package work.starlings.android.core

import java.text.Collator
import java.time.Instant
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Field helpers shared by the entity screens: option matching, relations,
// countries, birthdays, board columns and record identity.
object CoreFields {
    data class Option(val id: String, val title: String)

    data class Country(val code: String, val name: String)

    val countries: List<Country> by lazy {
        /**
         * SECONDARY strength ignores case but not accents when sorting the US English names.
         */
        val collator = Collator.getInstance(Locale.US).apply { strength = Collator.SECONDARY }
        Locale.getISOCountries()
            .map { code -> Country(code, Locale("", code).getDisplayCountry(Locale.US).ifEmpty { code }) }
            .sortedWith { a, b -> collator.compare(a.name, b.name) }
    }

    val countryOptions: List<Option> by lazy {
        countries.map { Option(it.code, it.name) }
    }

    /** Contains-based matching of unselected options, prefix matches first. */
    fun matches(
        options: List<Option>,
        selection: List<String>,
        query: String,
        locale: Locale = Locale.getDefault(),
    ): List<Option> {
        // Lowercasing uses the given locale, so results can differ between locales, for example
        // around the Turkish dotted I.
        val needle = query.trim().lowercase(locale)
        // A blank query returns no suggestions rather than all options.
        if (needle.isEmpty()) return emptyList()
        val selected = selection.toSet()
        val contains = options.filter { option ->
            option.id !in selected && option.title.lowercase(locale).contains(needle)
        }
        // Prefix matches move to the front, each group keeps the options' order, and the result is
        // capped at 8.
        val prefix = contains.filter { it.title.lowercase(locale).startsWith(needle) }
        val remainder = contains - prefix.toSet()
        return (prefix + remainder).take(8)
    }

    /** Relation-style selections map ids to display labels for chips. */
    fun selected(options: List<Option>, selection: List<String>): List<Option> =
        selection.map { id -> options.firstOrNull { it.id == id } ?: Option(id, id) }

    fun optionTitle(record: JsonObject): String =
        coreString(record["name"]) ?: coreString(record["title"]) ?: record.coreId

    fun relationOptions(records: List<JsonObject>): List<Option> =
        records.map { Option(it.coreId, optionTitle(it)) }

    fun ids(value: JsonElement?): List<String> =
        coreArray(value).orEmpty().mapNotNull(::coreString)

    fun idsValue(ids: List<String>): JsonArray = JsonArray(ids.map(::JsonPrimitive))

    /** Targets a relation or multi-relation field's value points at. */
    fun relationTargets(field: CoreFieldContract, value: JsonElement?, record: JsonObject): List<CoreTarget> {
        // Without a relation entity there are no targets.
        val entity = field.relationEntity ?: return emptyList()
        return when (field.kind) {
            "relation" -> listOfNotNull(
                coreString(value)?.takeIf { it.isNotEmpty() },
            ).map { id -> CoreTarget(entity, id, CoreRules.displayValue(field, record)) }
            "multiRelation" -> {
                // Labels come from the expanded objects stored under the relation key, and an id
                // with no matching object gets a null name.
                val expanded = CoreRules.relationKey(field)
                    ?.let { coreArray(record[it]) }
                    .orEmpty()
                    .mapNotNull(::coreObject)
                ids(value).map { id ->
                    val object_ = expanded.firstOrNull { coreString(it["id"]) == id }
                    val name = object_?.let { coreString(it["name"]) ?: coreString(it["title"]) }
                    CoreTarget(entity, id, name)
                }
            }
            else -> emptyList()
        }
    }

    fun listText(value: JsonElement?): String =
        coreArray(value).orEmpty().mapNotNull(::coreString).joinToString("\n")

    fun listValue(text: String): JsonArray =
        JsonArray(
            text.split('\n', '\r', ',')
                .map(String::trim)
                .filter(String::isNotEmpty)
                .map(::JsonPrimitive),
        )

    /** Resolves stored free-text country (name or code) to its ISO record. */
    fun country(stored: String): Country? {
        val trimmed = stored.trim()
        if (trimmed.isEmpty()) return null
        // Names are tried before codes, so text matching both resolves by name.
        return countries.firstOrNull { it.name.equals(trimmed, ignoreCase = true) }
            ?: countries.firstOrNull { it.code.equals(trimmed, ignoreCase = true) }
    }

    /**
     * Text that resolves to no country stays as a single raw selection.
     */
    fun countrySelection(stored: String): List<String> =
        country(stored)?.code?.let { listOf(it) }
            ?: stored.takeIf(String::isNotEmpty)?.let { listOf(it) }
            .orEmpty()

    /** Brazil and Portugal default to Portuguese, everything else to English. */
    fun preferredLanguage(countryStored: String): String =
        when (country(countryStored)?.code) {
            "BR", "PT" -> "pt"
            else -> "en"
        }

    /** Options plus custom keys switched on in the value object. */
    fun pillNames(options: List<CoreCharacteristicOption>, value: JsonElement?): List<String> {
        val official = options.map { it.name }
        val known = official.toSet()
        // Official names keep their given order. Custom keys that are switched on follow
        // alphabetically, skipping any that repeat an official name.
        val custom = coreObject(value)
            ?.filter { coreBool(it.value) == true }
            ?.keys.orEmpty()
            .sorted()
            .filter { it !in known }
        return official + custom
    }

    fun isOn(value: JsonElement?, name: String): Boolean =
        coreObject(value)?.get(name)?.let(::coreBool) == true

    fun toggle(value: JsonElement?, name: String): JsonObject {
        val object_ = (coreObject(value).orEmpty()).toMutableMap()
        // A missing or non-true entry becomes true, and true becomes false with the key kept.
        object_[name] = JsonPrimitive(coreBool(object_[name]) != true)
        return JsonObject(object_)
    }

    fun memberOptions(members: List<CoreMember>, record: JsonObject?): List<CoreMember> {
        val assignee = coreObject(record?.get("assignee")) ?: return members
        val currentId = coreString(assignee["id"])?.takeIf { it.isNotEmpty() } ?: return members
        // A current assignee missing from members is prepended so it can still be shown.
        if (members.any { it.id == currentId }) return members
        return listOf(CoreMember(currentId, coreString(assignee["name"]), coreString(assignee["email"]))) + members
    }

    fun memberName(id: String, members: List<CoreMember>, record: JsonObject): String? {
        if (id.isEmpty()) return null
        // Members take precedence over the embedded assignee, which takes precedence over
        // assignee_name.
        members.firstOrNull { it.id == id }?.let { return it.displayLabel }
        coreObject(record["assignee"])?.takeIf { coreString(it["id"]) == id }?.let { assignee ->
            return coreString(assignee["name"]) ?: coreString(assignee["email"])
        }
        return coreString(record["assignee_name"])
    }

    /** ISO-8601 in whole seconds, UTC (`Z`). */
    fun iso(instant: Instant): String =
        DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS))

    fun instant(stored: String?): Instant? {
        val value = stored?.trim()?.takeIf(String::isNotEmpty) ?: return null
        // Text that neither parser accepts yields null instead of throwing.
        return runCatching { Instant.parse(value) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
    }

    data class Birthday(val month: Int, val day: Int, val year: Int?)

    fun integer(value: JsonElement?): Int? {
        val primitive = value as? JsonPrimitive ?: return null
        /**
         * JsonNull is itself a JsonPrimitive, so it is rejected before its content is read.
         */
        if (primitive is JsonNull) return null
        /**
         * A string must hold a plain integer, so "4" converts but the text "4.0" does not.
         */
        if (primitive.isString) return primitive.content.toIntOrNull()
        val number = primitive.content.toDoubleOrNull() ?: return null
        // Only whole, finite numbers convert; fractional values are rejected.
        return if (number == floor(number) && !number.isInfinite()) number.toInt() else null
    }

    /** Month and day are required and must form a valid date; the year is optional. */
    fun birthday(values: Map<String, JsonElement>): Birthday? {
        val month = integer(values[BIRTHDAY_MONTH]) ?: return null
        val day = integer(values[BIRTHDAY_DAY]) ?: return null
        if (month !in 1..12 || day < 1) return null
        val year = integer(values[BIRTHDAY_YEAR])
        // February 29 with no year is valid, but with year 2023 the birthday is null.
        if (day > maximumDay(month, year)) return null
        return Birthday(month, day, year)
    }

    fun maximumDay(month: Int?, year: Int?): Int {
        if (month == null || month !in 1..12) return 31
        // With no year, 2000 is used, which is a leap year, so February allows 29 days.
        // maximumDay(2, null) is 29 and maximumDay(2, 2023) is 28. Any year YearMonth rejects
        // falls back to 31.
        return runCatching { YearMonth.of(year ?: 2000, month).lengthOfMonth() }.getOrDefault(31)
    }

    /** Month 0 clears all three birthday parts. */
    fun setMonth(values: Map<String, JsonElement>, month: Int): Map<String, JsonElement> {
        if (month == 0) {
            return values + mapOf(
                BIRTHDAY_MONTH to JsonNull,
                BIRTHDAY_DAY to JsonNull,
                BIRTHDAY_YEAR to JsonNull,
            )
        }
        // Birthday parts are written as doubles, and integer() reads 4.0 back as 4.
        val updated = values + mapOf(BIRTHDAY_MONTH to JsonPrimitive(month.toDouble()))
        val day = integer(values[BIRTHDAY_DAY])
        // A day that no longer fits the new month is cleared, for example day 31 when the month
        // becomes 4. The stored year is taken into account.
        if (day == null || day <= maximumDay(month, integer(values[BIRTHDAY_YEAR]))) return updated
        return updated + mapOf(BIRTHDAY_DAY to JsonNull)
    }

    /** Day 0 clears the day. */
    fun setDay(values: Map<String, JsonElement>, day: Int): Map<String, JsonElement> =
        values + mapOf(BIRTHDAY_DAY to if (day == 0) JsonNull else JsonPrimitive(day.toDouble()))

    /** Keeps up to four typed digits as the year; no digits clears it. */
    fun setYear(values: Map<String, JsonElement>, typed: String): Map<String, JsonElement> {
        // Non-digits are dropped before truncating, so "20a245" keeps "2024".
        val digits = typed.filter(Char::isDigit).take(4)
        if (digits.isEmpty()) return values + mapOf(BIRTHDAY_YEAR to JsonNull)
        // If the digits do not parse as an Int, the values are returned unchanged.
        val year = digits.toIntOrNull() ?: return values
        val updated = values + mapOf(BIRTHDAY_YEAR to JsonPrimitive(year.toDouble()))
        val day = integer(values[BIRTHDAY_DAY])
        // Changing the year can invalidate February 29. With month 2 and day 29, typing 2023
        // clears the day.
        if (day == null || day <= maximumDay(integer(values[BIRTHDAY_MONTH]), year)) return updated
        return updated + mapOf(BIRTHDAY_DAY to JsonNull)
    }

    fun clearBirthday(values: Map<String, JsonElement>): Map<String, JsonElement> = setMonth(values, 0)

    /** The options of the board's grouping field. */
    fun boardColumns(contract: CoreEntityContract): List<CoreFieldOption> {
        val board = contract.board ?: return emptyList()
        return contract.field(board.field)?.options ?: emptyList()
    }

    fun boardRecords(records: List<JsonObject>, field: String, column: String): List<JsonObject> =
        records.filter { coreString(it[field]) == column }

    /** Sets `field` to `value` on the record with the given id. */
    fun moved(records: List<JsonObject>, id: String, field: String, value: String): List<JsonObject> =
        records.map { record ->
            if (record.coreId != id) return@map record
            // Records with another id are returned as they are, and the value is always stored as
            // a string.
            JsonObject(record + (field to JsonPrimitive(value)))
        }

    /**
     * Identity roles shared by the list cards and the detail header: which
     * media fields identify a record, which scalars read as its secondary
     * line, and whether the detail renders a centered identity header or uses
     * hero media.
     */
    data class Identity(
        val imageFields: List<String>,
        val subtitleFields: List<String>,
        val centeredHeader: Boolean,
        val heroLayout: Boolean,
    ) {
        /** True when the identity has any image fields. */
        val showsAvatar: Boolean get() = imageFields.isNotEmpty()
    }

    fun identity(id: String): Identity = when (id) {
        "organizations" -> Identity(listOf("profile_image_url", "logo_image_url"), listOf("industry"), true, false)
        "contacts" -> Identity(listOf("profile_image_url"), listOf("headline", "tagline"), true, false)
        "milestones" -> Identity(listOf("public_image_url"), emptyList(), true, false)
        else -> Identity(emptyList(), emptyList(), false, false)
    }

    /**
     * Identity for a contract: the fixed roles above for known ids, otherwise
     * derived from the contract's image and svg fields.
     */
    fun identity(contract: CoreEntityContract): Identity {
        val explicit = identity(contract.id)
        // Known ids keep their fixed roles, while the all-false fallback falls through to
        // derivation.
        if (explicit.centeredHeader || explicit.showsAvatar) return explicit
        val images = contract.fields.filter { it.kind == "image" }.map { it.name }
        val heroMedia = contract.fields.filter { it.kind == "svg" }.map { it.name }
        val heroLayout = images.isNotEmpty() || heroMedia.isNotEmpty()
        // The subtitle excludes the primary field and every media field.
        val subtitles = contract.secondaryFields.filter {
            it != contract.primaryField && it !in images && it !in heroMedia
        }
        // Any image or svg field turns on both the centered header and the hero layout.
        return Identity(images, subtitles, heroLayout, heroLayout)
    }

    /** The first non-empty avatar field, if it is a secure image URL. */
    fun avatarUrl(record: JsonObject): String? {
        val url = avatarFields.firstNotNullOfOrNull { field ->
            coreString(record[field])?.takeIf { it.isNotEmpty() }
        } ?: return null
        // Only the first non-empty avatar field is considered. If it is not https the result is
        // null, even when a later field holds an https URL.
        return url.takeIf { secureImage(it) }
    }

    /** The first secure header image among a record's identity image fields. */
    fun imageUrl(record: JsonObject, contract: CoreEntityContract): String? =
        identity(contract).imageFields.firstNotNullOfOrNull { field ->
            coreString(record[field])?.takeIf { it.isNotEmpty() && secureImage(it) }
        }

    /** Case-insensitive `https://` scheme check. */
    fun secureImage(url: String): Boolean =
        url.trim().startsWith("https://", ignoreCase = true)

    /**
     * The first non-blank subtitle field, with industry fields shown as their
     * labels.
     */
    fun headerSubtitle(contract: CoreEntityContract, record: JsonObject): String? {
        for (field in identity(contract).subtitleFields) {
            val raw = coreString(record[field])?.takeIf { it.isNotBlank() } ?: continue
            val entry = contract.field(field)
            if (entry?.kind == "industry") {
                // An industry value without a label is skipped in favour of the next field and is
                // never shown raw.
                CoreRules.industryLabel(raw)?.let { return it }
                continue
            }
            return raw
        }
        return null
    }

    /** Up to two initials from the first two words of a name. */
    fun initials(name: String): String {
        // A blank name yields an empty string.
        val words = name.split(Regex("\\s+")).filter(String::isNotEmpty)
        // offsetByCodePoints keeps a surrogate pair whole. "ada lovelace byron" gives "AL".
        return words.take(2).joinToString("") { it.substring(0, it.offsetByCodePoints(0, 1)) }.uppercase()
    }

    /** Organizations render a square avatar. */
    fun squareAvatar(entity: String?): Boolean = entity == "organizations"

    /** The share link for an entity's record, or null where the entity has none. */
    fun publicShareUrl(entity: String, id: String): String? {
        if (id.isEmpty()) return null
        val path = publicSharePaths[entity] ?: return null
        return "$PUBLIC_SITE/$path/${CoreLinks.segment(id)}"
    }

    /** Encodes a create prefill as JSON text, or null when there is nothing to prefill. */
    fun prefillText(values: Map<String, JsonElement>): String? =
        if (values.isEmpty()) null else JsonObject(values).toString()

    fun prefill(text: String?): Map<String, JsonElement> {
        if (text == null) return emptyMap()
        // Malformed or non-object JSON yields an empty map.
        return runCatching { coreJson.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: emptyMap()
    }

    /** A mailto: link for the record's email. */
    fun mailto(record: JsonObject): String? =
        coreString(record["email"])?.takeIf { it.isNotEmpty() }?.let { "mailto:$it" }

    fun link(record: JsonObject): String? {
        return (coreString(record["website"]) ?: coreString(record["url"]))?.ifEmpty { null }
    }

    const val BIRTHDAY_MONTH = "birthday_month"
    const val BIRTHDAY_DAY = "birthday_day"
    const val BIRTHDAY_YEAR = "birthday_year"
    const val MAX_MATCHES = 8
    const val PUBLIC_SITE = "https://www.sample-site.example"

    /** Site paths for entities whose records can be shared. */
    private val publicSharePaths: Map<String, String> = mapOf(
        "notes" to "private/docs",
        "offers" to "private/offer",
    )

    /** Birthday part fields hidden from forms. */
    val birthdayParts: Set<String> = setOf(BIRTHDAY_DAY, BIRTHDAY_YEAR)

    /** Fields checked in order for an avatar image. */
    private val avatarFields: List<String> =
        listOf("profile_image_url", "logo_image_url", "public_image_url", "profileImageUrl")

    /**
     * Fields a form must not render: the birthday parts, plus, for a read-only
     * centered identity header, the fields the header already shows.
     */
    fun hiddenFieldNames(contract: CoreEntityContract, canWrite: Boolean): Set<String> {
        val hidden = birthdayParts.toMutableSet()
        val identity = identity(contract)
        // Editable forms hide only the birthday parts.
        if (!canWrite && identity.centeredHeader) {
            hidden.add(contract.primaryField)
            hidden.addAll(identity.subtitleFields)
            hidden.addAll(identity.imageFields)
            if (identity.heroLayout) hidden.addAll(contract.fields.filter { it.kind == "svg" }.map { it.name })
        }
        return hidden
    }
}
