/*
 * Wraps a platform name string in a serializable inline value class, with constants for three
 * recognized values.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
public value class DiagnosticReportPlatform(public val `value`: String) {
    public companion object {
        public val MACOS: DiagnosticReportPlatform = DiagnosticReportPlatform("macos")

        public val IOS: DiagnosticReportPlatform = DiagnosticReportPlatform("ios")

        public val WATCHOS: DiagnosticReportPlatform = DiagnosticReportPlatform("watchos")

        /**
         * Equality compares the wrapped string, so a decoded "ios" equals IOS; strings outside
         * this list decode without error.
         */
        public val known: List<DiagnosticReportPlatform> = listOf(MACOS, IOS, WATCHOS)
    }
}
