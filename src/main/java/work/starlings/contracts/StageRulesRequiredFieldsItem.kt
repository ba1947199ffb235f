/*
 * Wraps a required-field name in an inline value class, so it serializes as the bare string and
 * adds no wrapper object at runtime where the compiler can inline it. The companion object
 * supplies a constant for each of the seven known names.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Required field name; the known values are organization_id/contact_id/contact_ids/description/start_date/end_date/notes.
 */
@Serializable
@JvmInline
public value class StageRulesRequiredFieldsItem(
    public val `value`: String,
) {
    /**
     * Returns the raw name, so string templates and logs show, for example, contact_ids rather
     * than a wrapped form.
     */
    override fun toString(): String = value

    public companion object {
        public val ORGANIZATION_ID: StageRulesRequiredFieldsItem =
            StageRulesRequiredFieldsItem("organization_id")

        public val CONTACT_ID: StageRulesRequiredFieldsItem = StageRulesRequiredFieldsItem("contact_id")

        public val CONTACT_IDS: StageRulesRequiredFieldsItem = StageRulesRequiredFieldsItem("contact_ids")

        public val DESCRIPTION: StageRulesRequiredFieldsItem = StageRulesRequiredFieldsItem("description")

        public val START_DATE: StageRulesRequiredFieldsItem = StageRulesRequiredFieldsItem("start_date")

        public val END_DATE: StageRulesRequiredFieldsItem = StageRulesRequiredFieldsItem("end_date")

        public val NOTES: StageRulesRequiredFieldsItem = StageRulesRequiredFieldsItem("notes")

        /**
         * Lists the seven constants in declaration order. The constructor does not check against
         * this list, so any other string still builds a valid instance.
         */
        public val known: List<StageRulesRequiredFieldsItem> = listOf(
            ORGANIZATION_ID,
            CONTACT_ID,
            CONTACT_IDS,
            DESCRIPTION,
            START_DATE,
            END_DATE,
            NOTES,
        )
    }
}
