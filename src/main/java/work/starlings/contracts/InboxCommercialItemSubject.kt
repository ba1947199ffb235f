/*
 * Serializable record naming an inbox item's subject by kind, identifier and title.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class InboxCommercialItemSubject(
    public val kind: InboxCommercialItemSubjectKind,
    public val id: String,
    public val title: String,
)
