package work.starlings.android.widgets

import android.content.Context
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import work.starlings.android.Account
import work.starlings.android.MeetingWarnings
import work.starlings.android.OwnerAccount
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CrmMyWorkResponse

/**
 * The one writer of the widget agenda file.
 */
object WidgetStore {
    /**
     * encodeDefaults writes default fields such as schema into the file, so the schema == 1 check
     * on read can pass; ignoreUnknownKeys lets files with extra fields still decode.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    /**
     * One lock covers every write, delete and read of the agenda file in this process.
     */
    private val lock = Any()

    private fun file(context: Context): File =
        File(context.noBackupFilesDir, "widgets/agenda.json")

    private fun ownerEmail(account: OwnerAccount): String? =
        (account.account.value as? Account.SignedIn)?.email?.lowercase()

    // ===================== App → launcher contract =====================

    /**
     * Update the widgets from one loaded agenda surface.
     */
    fun publishMeetings(
        context: Context,
        account: OwnerAccount,
        raw: List<CalendarEventWire>,
        ownSlug: String?,
        followingRows: Int,
    ) {
        // With no signed-in account nothing is written and the widgets are not refreshed.
        val owner = ownerEmail(account) ?: return
        // The same timestamp stamps the file, filters the meetings and syncs the countdown, so all
        // three agree.
        val published = System.currentTimeMillis()
        val agenda = WidgetAgendaFile(
            owner = owner,
            savedAtMs = published,
            homeFollowingRows = followingRows,
            meetings = WidgetAgenda.meetings(raw, ownSlug, published),
        )
        synchronized(lock) {
            val target = file(context)
            // An I/O failure is swallowed and the previous file stays in place. The widgets below
            // still refresh.
            runCatching {
                target.parentFile?.mkdirs()
                // Write-then-rename so a crash mid-write cannot leave a
                // partial file for the next read.
                val temporary = File(target.parentFile, target.name + ".tmp")
                temporary.writeText(json.encodeToString(agenda))
                // If the rename fails, the temporary file is removed and the old agenda is kept.
                if (!temporary.renameTo(target)) {
                    temporary.delete()
                }
            }
        }
        // These run outside the lock and even when the write failed.
        WidgetRefresh.now(context)
        MeetingCountdown.synchronize(context, published)
    }

    /** Sign-out: the file goes, along with the countdown and meeting warnings. */
    fun clear(context: Context) {
        // The file goes first so a refresh can no longer read the signed-out owner's meetings.
        synchronized(lock) { file(context).delete() }
        MeetingCountdown.end(context)
        MeetingWarnings.cancelAll(context)
    }

    // ================= Launcher → app projection reads =================

    /**
     * Read the agenda, discarding it unless it belongs to the signed-in owner,
     * so a stale account's meetings never render after account switches.
     */
    fun agenda(context: Context, account: OwnerAccount): WidgetAgendaFile? {
        // Signed out reads as no agenda, even when a file is still on disk.
        val owner = ownerEmail(account) ?: return null
        val text = synchronized(lock) {
            runCatching { file(context).takeIf { it.exists() }?.readText() }.getOrNull()
        } ?: return null
        val decoded = runCatching { json.decodeFromString<WidgetAgendaFile>(text) }.getOrNull()
            ?: return null
        // Both emails are lowercased, so the owner match ignores case. Any other schema is treated
        // as absent.
        return decoded.takeIf { it.schema == 1 && it.owner == owner }
    }

    /**
     * My Work from the app's own last loaded response — projections only.
     */
    fun work(account: OwnerAccount, now: Long): List<WidgetWorkRow> {
        // When signed out this returns no rows, even if a cached response exists.
        ownerEmail(account) ?: return emptyList()
        val mine: CrmMyWorkResponse? = account.client.snapshot(WorkRoutes.mine)?.value
        return mine?.let { WidgetWork.rows(it.tasks, it.issues, now) } ?: emptyList()
    }
}
