/*
 * Wraps a report kind string in a serializable inline value class and names three recognized wire
 * values.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
public value class DiagnosticReportKind(public val `value`: String) {
    public companion object {
        public val CRASH: DiagnosticReportKind = DiagnosticReportKind("crash")

        public val HANG: DiagnosticReportKind = DiagnosticReportKind("hang")

        public val METRIC: DiagnosticReportKind = DiagnosticReportKind("metric")

        /**
         * Holds only the named constants; any other string still constructs and is kept as given.
         */
        public val known: List<DiagnosticReportKind> = listOf(CRASH, HANG, METRIC)
    }
}
