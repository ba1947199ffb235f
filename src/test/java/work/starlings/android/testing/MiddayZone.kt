package work.starlings.android.testing

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.rules.ExternalResource

/**
 * Runs a test in the zone where it is now midday, so a meeting minutes away is still today
 * whatever the hour of the run; the zone is put back after.
 */
class MiddayZone : ExternalResource() {
    private val was = TimeZone.getDefault()

    override fun before() = TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - OffsetDateTime.now(ZoneOffset.UTC).hour)))

    override fun after() = TimeZone.setDefault(was)
}
