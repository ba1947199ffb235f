/*
 * Carries one guest operational error as a serializable record whose JSON keys are snake_case;
 * source and platform default to WEB.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental. It makes source and platform always
 * appear in the output, while httpStatus and requestId are left out when null unless the Json
 * format enables encodeDefaults.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class GuestOperationalErrorEvent(
    @SerialName("event_id")
    val eventId: String,

    @EncodeDefault
    @SerialName("source")
    val source: GuestOperationalErrorEventSource = GuestOperationalErrorEventSource.WEB,

    @EncodeDefault
    @SerialName("platform")
    val platform: GuestOperationalErrorEventPlatform = GuestOperationalErrorEventPlatform.WEB,

    @SerialName("release")
    val release: String,

    @SerialName("code")
    val code: GuestOperationalErrorEventCode,

    @SerialName("operation")
    val operation: GuestOperationalErrorEventOperation,

    @SerialName("error_class")
    val errorClass: GuestOperationalErrorEventErrorClass,

    @SerialName("http_status")
    val httpStatus: Long? = null,

    @SerialName("request_id")
    val requestId: String? = null,

    @SerialName("retry_count")
    val retryCount: Long
)
