package work.starlings.android.workspace.work

import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.InboxSalesItem

/**
 * Gelen kutusundaki tıkla-aç geçişlerinin dağıtım sandığı. Verilmeyen geçitlerin varsayılanı
 * hiçbir şey yapmamaktır.
 */
class InboxDoors(
    val openSubject: (SubjectRef) -> Unit,
    val openIssue: (owner: String, repo: String, number: Long, url: String) -> Unit,
    val openFollowUp: (InboxFollowUpItem) -> Unit = {},
    val startLead: (InboxSalesItem) -> Unit = {},
    val openTask: (CrmTaskWire, SubjectRef?) -> Unit = { _, _ -> },
)
