/*
 * Declares the anchor union that a custom serializer decodes; Other holds any unrecognized anchor
 * as raw JSON.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = DocsAnnotationAnchorSerializer::class)
public sealed interface DocsAnnotationAnchor {
    public data class Other(
        public val raw: JsonObject,
    ) : DocsAnnotationAnchor
}
