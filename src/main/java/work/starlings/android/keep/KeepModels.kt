/*
 * Shared JSON configuration that skips unknown fields and omits default-valued properties when
 * encoding.
 */
package work.starlings.android.keep

import kotlinx.serialization.json.Json

val keepJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
    explicitNulls = true
}
