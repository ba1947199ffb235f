package work.starlings.android.workspace.work

import work.starlings.contracts.CrmMyTaskWire
import work.starlings.contracts.CrmTaskWire

// Builds a full task row from the mine-list subset; fields the subset
// does not carry stay at their defaults.
fun CrmMyTaskWire.partialTask() = CrmTaskWire(
    id = id, title = title, status = status,
    responsibleParty = responsibleParty, dueDate = dueDate,
    priority = priority, projectId = projectId, leadId = leadId,
    eventId = eventId, organizationId = organizationId,
    meetingId = meetingId, updatedAt = updatedAt,
    githubOwner = githubOwner, githubRepo = githubRepo,
    githubIssueNumber = githubIssueNumber,
)

// `owner/repo#NNN`, or null when any part is missing.
fun githubRef(owner: String?, repo: String?, number: Long?): String? =
    if (owner == null || repo == null || number == null) null else "$owner/$repo#$number"
