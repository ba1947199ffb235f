/*
 * Wraps a kind string in an inline value class that kotlinx.serialization encodes as a bare JSON
 * string. The companion names four recognised kinds, but any other string still constructs and
 * decodes.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
public value class FavoriteMigrationStatusResponseWireByKindItemKind(public val `value`: String) {
  /**
   * Returns the raw wire text, so string templates and logs show the kind itself rather than a
   * wrapper.
   */
  override fun toString(): String = value

  public companion object {
    public val CRM_LEAD: FavoriteMigrationStatusResponseWireByKindItemKind =
        FavoriteMigrationStatusResponseWireByKindItemKind("crm.lead")

    public val CRM_PROJECT: FavoriteMigrationStatusResponseWireByKindItemKind =
        FavoriteMigrationStatusResponseWireByKindItemKind("crm.project")

    public val CRM_PARTNER: FavoriteMigrationStatusResponseWireByKindItemKind =
        FavoriteMigrationStatusResponseWireByKindItemKind("crm.partner")

    public val CMS_EVENT: FavoriteMigrationStatusResponseWireByKindItemKind =
        FavoriteMigrationStatusResponseWireByKindItemKind("cms.event")

    /**
     * Lists only these four constants, in declaration order; decoded values outside it are not
     * rejected.
     */
    public val known: List<FavoriteMigrationStatusResponseWireByKindItemKind> =
        listOf(
            CRM_LEAD,
            CRM_PROJECT,
            CRM_PARTNER,
            CMS_EVENT,
        )
  }
}
