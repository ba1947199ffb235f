/*
 * Each sealed case is one openable page. The Ref cases and Contact hold only identifiers, while
 * Task and Issue hold a whole wire record plus optional context.
 */
package work.starlings.android.workspace.team

import work.starlings.android.workspace.work.SubjectRef
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmTaskWire

/** Pages that a team reference can open. */
sealed interface TeamRefPage {
  data class TaskRef(val id: String) : TeamRefPage
  /**
   * An issue is located by owner, repo and number together.
   */
  data class IssueRef(val owner: String, val repo: String, val number: Long) : TeamRefPage
  data class Contact(val id: String) : TeamRefPage
  data class Subject(val ref: SubjectRef) : TeamRefPage
  data class Task(val task: CrmTaskWire, val subject: SubjectRef?) : TeamRefPage
  data class Issue(val issue: CrmIssueWire, val projectId: String?) : TeamRefPage
}
