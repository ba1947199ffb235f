/*
 * Serializable response pairing imported records keyed by string with a separately stored imported
 * count.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The count's serialized field name is imported_count; the map keeps its property name.
 */
@Serializable
public data class GranolaLedgerResponse(
    public val imported: Map<String, GranolaImportedRecord>,
    @SerialName("imported_count") public val importedCount: Long,
)
