/*
 * Serializable request body naming a time range and the email addresses whose free/busy data is
 * wanted.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalendarFreeBusyRequest(
  @SerialName("time_min") val timeMin: String,
  @SerialName("time_max") val timeMax: String,
  val emails: List<String>,
)
