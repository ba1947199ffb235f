/*
 * Wraps an app identifier string; as a serializable inline value class, it encodes as the bare
 * string.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
public value class GuestClientApp(
    public val value: String,
) {
    public companion object {
        public val WEB: GuestClientApp = GuestClientApp("web")
        public val MAC: GuestClientApp = GuestClientApp("mac")
        public val IOS: GuestClientApp = GuestClientApp("ios")
        public val ANDROID: GuestClientApp = GuestClientApp("android")

        /**
         * Lists only the four named constants; the constructor still accepts any other string.
         */
        public val known: List<GuestClientApp> =
            listOf(WEB, MAC, IOS, ANDROID)
    }
}
