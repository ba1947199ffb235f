package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Operational failure record.
 */
@Serializable
public data class OperationalErrorEvent(
    @SerialName("event_id") public val eventId: String,
    public val source: OperationalErrorEventSource,
    public val platform: OperationalErrorEventPlatform,
    public val release: String,
    public val code: OperationalErrorEventCode,
    public val operation: OperationalErrorEventOperation,
    @SerialName("error_class") public val errorClass: OperationalErrorEventErrorClass,
    @SerialName("http_status") public val httpStatus: Long? = null,
    @SerialName("server_code") public val serverCode: OperationalErrorEventServerCode? = null,
    @SerialName("request_id") public val requestId: String? = null,
    @SerialName("retry_count") public val retryCount: Long,
)
