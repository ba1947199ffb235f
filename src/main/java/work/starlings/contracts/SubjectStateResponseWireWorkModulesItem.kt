/*
 * Gives the work module strings in subject-state responses a distinct type that serializes as the
 * bare string, with seven named constants collected in known. Any string decodes, so checking
 * membership in known is how unrecognised modules are spotted.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class SubjectStateResponseWireWorkModulesItem(val value: String) {
    override fun toString(): String = value

    companion object {
        val SALES: SubjectStateResponseWireWorkModulesItem =
            SubjectStateResponseWireWorkModulesItem("sales")
        val PARTNERS: SubjectStateResponseWireWorkModulesItem =
            SubjectStateResponseWireWorkModulesItem("partners")
        val EVENTS: SubjectStateResponseWireWorkModulesItem =
            SubjectStateResponseWireWorkModulesItem("events")
        val SUPPORT: SubjectStateResponseWireWorkModulesItem =
            SubjectStateResponseWireWorkModulesItem("support")
        val OFFERS: SubjectStateResponseWireWorkModulesItem =
            SubjectStateResponseWireWorkModulesItem("offers")
        val LICENSES: SubjectStateResponseWireWorkModulesItem =
            SubjectStateResponseWireWorkModulesItem("licenses")
        /**
         * The wire value is spec_fields with an underscore, and equality is exact, so spec-fields
         * or SPEC_FIELDS would not match this constant.
         */
        val SPEC_FIELDS: SubjectStateResponseWireWorkModulesItem =
            SubjectStateResponseWireWorkModulesItem("spec_fields")
        /**
         * Declared after the seven constants, so they are already initialised when this list is
         * built.
         */
        val known: List<SubjectStateResponseWireWorkModulesItem> =
            listOf(SALES, PARTNERS, EVENTS, SUPPORT, OFFERS, LICENSES, SPEC_FIELDS)
    }
}
