/*
 * Serializable inbox entry describing one commercial event, with an optional offer or license
 * attached.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes source even when it equals COMMERCIAL, which kotlinx.serialization would
 * otherwise omit.
 */
@Serializable
data class InboxCommercialItem(
    val key: String,
    val at: Long,
    @EncodeDefault
    val source: InboxCommercialItemSource = InboxCommercialItemSource.COMMERCIAL,
    val event: InboxCommercialItemEvent,
    val subject: InboxCommercialItemSubject,
    val due: String,
    val offer: CrmOffer? = null,
    val license: CrmLicense? = null
) : InboxItem
