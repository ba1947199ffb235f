/*
 * Enumerates where a task sits for the grouped view.
 */
package work.starlings.android.workspace.work

enum class TaskWhereKind { PROJECT, LEAD, EVENT, PARTNER, MEETING, NO_SUBJECT, SUBJECT }
