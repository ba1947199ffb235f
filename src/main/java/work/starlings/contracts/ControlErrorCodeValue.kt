/*
 * Gives a typed wrapper around the string codes that control responses use to name errors, with a
 * fixed set of predefined codes and a list of them. The wrapper is a value class, so each instance
 * holds only the string, equality compares that string, and kotlinx.serialization writes and reads
 * it as the plain string, not as an object. The companion constants are built first and then
 * gathered into the known list. Callers can use that list to check whether a received code is a
 * predefined one, while any other string still decodes into a valid instance.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Control error code.
 *
 * Its serialized form is a bare string. Values outside the known vocabulary are accepted and kept
 * as they are.
 */
@JvmInline
@Serializable
public value class ControlErrorCodeValue(
  public val value: String,
) {
  /**
   * Returning the raw string means string templates, logs and concatenation print the wire code
   * itself. For example, "$RATE_LIMITED" yields rate_limited rather than
   * ControlErrorCodeValue(value=rate_limited), which the default value class toString would give.
   */
  public override fun toString(): String = value

  /**
   * The companion's properties initialize in textual order when it is first touched. The known
   * list further down can read every constant only because it is declared after all of them;
   * moving it above them would collect fields that are not set yet.
   */
  public companion object {
    /**
     * Comparisons go by the exact string: ControlErrorCodeValue("owner_auth_required") equals
     * OWNER_AUTH_REQUIRED, while a code that differs only in case or spacing, such as
     * "Owner_Auth_Required", equals none of the constants. Because this is not an enum, a when
     * over codes cannot be exhaustive and needs an else branch for unlisted values.
     */
    public val OWNER_AUTH_REQUIRED: ControlErrorCodeValue = ControlErrorCodeValue("owner_auth_required")
    public val SESSION_EXPIRED: ControlErrorCodeValue = ControlErrorCodeValue("session_expired")
    public val LOBBY_CREDENTIALS_INVALID: ControlErrorCodeValue = ControlErrorCodeValue("lobby_credentials_invalid")
    public val MEETING_ENDED: ControlErrorCodeValue = ControlErrorCodeValue("meeting_ended")
    public val MEETING_INACTIVE: ControlErrorCodeValue = ControlErrorCodeValue("meeting_inactive")
    public val REQUEST_ALREADY_DECIDED: ControlErrorCodeValue = ControlErrorCodeValue("request_already_decided")
    public val RATE_LIMITED: ControlErrorCodeValue = ControlErrorCodeValue("rate_limited")
    public val NOT_CONFIGURED: ControlErrorCodeValue = ControlErrorCodeValue("not_configured")
    public val CORE_ACCOUNT_MISSING: ControlErrorCodeValue = ControlErrorCodeValue("core_account_missing")
    public val ROOM_NOT_FOUND: ControlErrorCodeValue = ControlErrorCodeValue("room_not_found")
    public val NOT_ROOM_OWNER: ControlErrorCodeValue = ControlErrorCodeValue("not_room_owner")
    public val DIFFERENT_OWNER: ControlErrorCodeValue = ControlErrorCodeValue("different_owner")
    public val ROOM_NOT_STARTED: ControlErrorCodeValue = ControlErrorCodeValue("room_not_started")
    public val CAPACITY_REACHED: ControlErrorCodeValue = ControlErrorCodeValue("capacity_reached")
    public val HOST_NOT_ACTIVE: ControlErrorCodeValue = ControlErrorCodeValue("host_not_active")
    public val LINK_EXPIRED: ControlErrorCodeValue = ControlErrorCodeValue("link_expired")
    /**
     * The six calendar codes from here on share the calendar_ prefix in their strings. The prefix
     * is only part of the text; nothing in this class groups or looks them up by it.
     */
    public val CALENDAR_NOT_CONNECTED: ControlErrorCodeValue = ControlErrorCodeValue("calendar_not_connected")
    public val CALENDAR_EXPIRED: ControlErrorCodeValue = ControlErrorCodeValue("calendar_expired")
    public val CALENDAR_WRONG_ACCOUNT: ControlErrorCodeValue = ControlErrorCodeValue("calendar_wrong_account")
    public val CALENDAR_NOT_INVITED: ControlErrorCodeValue = ControlErrorCodeValue("calendar_not_invited")
    public val CALENDAR_EVENT_NOT_FOUND: ControlErrorCodeValue = ControlErrorCodeValue("calendar_event_not_found")
    public val CALENDAR_FAILED: ControlErrorCodeValue = ControlErrorCodeValue("calendar_failed")
    public val REQUEST_NOT_FOUND: ControlErrorCodeValue = ControlErrorCodeValue("request_not_found")
    public val MEETING_NOT_FOUND: ControlErrorCodeValue = ControlErrorCodeValue("meeting_not_found")
    public val PARTICIPANT_NOT_FOUND: ControlErrorCodeValue = ControlErrorCodeValue("participant_not_found")
    public val PERSON_NOT_FOUND: ControlErrorCodeValue = ControlErrorCodeValue("person_not_found")
    public val DEVICE_NOT_FOUND: ControlErrorCodeValue = ControlErrorCodeValue("device_not_found")
    public val NOT_ORG_ADMIN: ControlErrorCodeValue = ControlErrorCodeValue("not_org_admin")
    public val CAPABILITY_DENIED: ControlErrorCodeValue = ControlErrorCodeValue("capability_denied")
    public val DEMO_READ_ONLY: ControlErrorCodeValue = ControlErrorCodeValue("demo_read_only")
    public val SUBJECT_NOT_FOUND: ControlErrorCodeValue = ControlErrorCodeValue("subject_not_found")
    public val SUBJECT_ACCESS_DENIED: ControlErrorCodeValue = ControlErrorCodeValue("subject_access_denied")
    public val ROLE_CHANGE_REFUSED: ControlErrorCodeValue = ControlErrorCodeValue("role_change_refused")
    public val ACCESS_CHANGE_REFUSED: ControlErrorCodeValue = ControlErrorCodeValue("access_change_refused")
    public val GUEST_NOT_ADMITTED: ControlErrorCodeValue = ControlErrorCodeValue("guest_not_admitted")
    public val GUEST_REMOVED: ControlErrorCodeValue = ControlErrorCodeValue("guest_removed")
    public val LOBBY_CREDENTIALS_MISSING: ControlErrorCodeValue = ControlErrorCodeValue("lobby_credentials_missing")
    public val ARTIFACT_DENIED: ControlErrorCodeValue = ControlErrorCodeValue("artifact_denied")
    public val OAUTH_FAILED: ControlErrorCodeValue = ControlErrorCodeValue("oauth_failed")
    public val UNTRUSTED_ORIGIN: ControlErrorCodeValue = ControlErrorCodeValue("untrusted_origin")
    public val PEER_UNAVAILABLE: ControlErrorCodeValue = ControlErrorCodeValue("peer_unavailable")
    public val TURNSTILE_FAILED: ControlErrorCodeValue = ControlErrorCodeValue("turnstile_failed")
    public val RECORDERS_REFUSED: ControlErrorCodeValue = ControlErrorCodeValue("recorders_refused")
    public val NOTETAKER_SENDER_REQUIRED: ControlErrorCodeValue = ControlErrorCodeValue("notetaker_sender_required")
    public val MESSAGE_NOT_EDITABLE: ControlErrorCodeValue = ControlErrorCodeValue("message_not_editable")
    public val MESSAGE_NOT_REPLYABLE: ControlErrorCodeValue = ControlErrorCodeValue("message_not_replyable")
    public val QUESTION_NOT_OPEN: ControlErrorCodeValue = ControlErrorCodeValue("question_not_open")
    public val INVALID_QUESTION_ANSWER: ControlErrorCodeValue = ControlErrorCodeValue("invalid_question_answer")
    public val INVALID_QUESTION_RECIPIENT: ControlErrorCodeValue = ControlErrorCodeValue("invalid_question_recipient")
    public val RELEASE_REQUEST_CLOSED: ControlErrorCodeValue = ControlErrorCodeValue("release_request_closed")
    public val HASH_MISMATCH: ControlErrorCodeValue = ControlErrorCodeValue("hash_mismatch")
    public val UPSTREAM_SHAPE: ControlErrorCodeValue = ControlErrorCodeValue("upstream_shape")
    public val PLAN_PROJECT_LIMIT: ControlErrorCodeValue = ControlErrorCodeValue("plan_project_limit")
    public val PLAN_PROJECT_FROZEN: ControlErrorCodeValue = ControlErrorCodeValue("plan_project_frozen")
    public val PLAN_NOT_SUPPORTED: ControlErrorCodeValue = ControlErrorCodeValue("plan_not_supported")
    public val PLAN_KEPT_PROJECT_FINAL: ControlErrorCodeValue = ControlErrorCodeValue("plan_kept_project_final")
    public val RECORDS_MOVING: ControlErrorCodeValue = ControlErrorCodeValue("records_moving")
    public val CONTACT_EMAIL_TAKEN: ControlErrorCodeValue = ControlErrorCodeValue("contact_email_taken")
    public val AMBIGUOUS_CONTACT: ControlErrorCodeValue = ControlErrorCodeValue("ambiguous_contact")
    public val CLIENT_UPDATE_REQUIRED: ControlErrorCodeValue = ControlErrorCodeValue("client_update_required")
    public val WORKSPACE_CLOSED: ControlErrorCodeValue = ControlErrorCodeValue("workspace_closed")
    /**
     * INVALID_REQUEST and INTERNAL_ERROR close both the constants and the known list, which
     * follows the same order as the declarations. Keeping the two orders matched lets a missing
     * entry be found by comparing them side by side.
     */
    public val INVALID_REQUEST: ControlErrorCodeValue = ControlErrorCodeValue("invalid_request")
    /**
     * The known list is written out by hand, not gathered by reflection, so a constant added here
     * is absent from known until it is also appended to the list below. Until then,
     * known.contains(code) returns false for it. Because the list has a generic element type, its
     * entries are stored as boxed instances rather than bare strings.
     */
    public val INTERNAL_ERROR: ControlErrorCodeValue = ControlErrorCodeValue("internal_error")

    /** Read-only list of the known codes. Other values remain representable. */
    public val known: List<ControlErrorCodeValue> = listOf(
      OWNER_AUTH_REQUIRED,
      SESSION_EXPIRED,
      LOBBY_CREDENTIALS_INVALID,
      MEETING_ENDED,
      MEETING_INACTIVE,
      REQUEST_ALREADY_DECIDED,
      RATE_LIMITED,
      NOT_CONFIGURED,
      CORE_ACCOUNT_MISSING,
      ROOM_NOT_FOUND,
      NOT_ROOM_OWNER,
      DIFFERENT_OWNER,
      ROOM_NOT_STARTED,
      CAPACITY_REACHED,
      HOST_NOT_ACTIVE,
      LINK_EXPIRED,
      CALENDAR_NOT_CONNECTED,
      CALENDAR_EXPIRED,
      CALENDAR_WRONG_ACCOUNT,
      CALENDAR_NOT_INVITED,
      CALENDAR_EVENT_NOT_FOUND,
      CALENDAR_FAILED,
      REQUEST_NOT_FOUND,
      MEETING_NOT_FOUND,
      PARTICIPANT_NOT_FOUND,
      PERSON_NOT_FOUND,
      DEVICE_NOT_FOUND,
      NOT_ORG_ADMIN,
      CAPABILITY_DENIED,
      DEMO_READ_ONLY,
      SUBJECT_NOT_FOUND,
      SUBJECT_ACCESS_DENIED,
      ROLE_CHANGE_REFUSED,
      ACCESS_CHANGE_REFUSED,
      GUEST_NOT_ADMITTED,
      GUEST_REMOVED,
      LOBBY_CREDENTIALS_MISSING,
      ARTIFACT_DENIED,
      OAUTH_FAILED,
      UNTRUSTED_ORIGIN,
      PEER_UNAVAILABLE,
      TURNSTILE_FAILED,
      RECORDERS_REFUSED,
      NOTETAKER_SENDER_REQUIRED,
      MESSAGE_NOT_EDITABLE,
      MESSAGE_NOT_REPLYABLE,
      QUESTION_NOT_OPEN,
      INVALID_QUESTION_ANSWER,
      INVALID_QUESTION_RECIPIENT,
      RELEASE_REQUEST_CLOSED,
      HASH_MISMATCH,
      UPSTREAM_SHAPE,
      PLAN_PROJECT_LIMIT,
      PLAN_PROJECT_FROZEN,
      PLAN_NOT_SUPPORTED,
      PLAN_KEPT_PROJECT_FINAL,
      RECORDS_MOVING,
      CONTACT_EMAIL_TAKEN,
      AMBIGUOUS_CONTACT,
      CLIENT_UPDATE_REQUIRED,
      WORKSPACE_CLOSED,
      INVALID_REQUEST,
      INTERNAL_ERROR,
    )
  }
}
