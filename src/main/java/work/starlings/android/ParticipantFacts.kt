/*
 * Plain value holder for a participant's client, notetaker and registration facts.
 */
package work.starlings.android

data class ParticipantFacts(
    val client: String?,
    val notetaker: Boolean,
    val registered: Boolean,
    val app: GuestClient? = null,
)
