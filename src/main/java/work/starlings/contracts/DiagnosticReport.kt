/*
 * Serializable diagnostic report; two fields use snake_case JSON keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticReport(
    val platform: DiagnosticReportPlatform,
    @SerialName("app_version") val appVersion: String,
    val kind: DiagnosticReportKind,
    @SerialName("payload_json") val payloadJson: String,
)
