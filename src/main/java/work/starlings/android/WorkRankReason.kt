/*
 * Pairs one ranking reason code with a points value.
 */
package work.starlings.android

data class WorkRankReason(val code: WorkRankReasonCode, val points: Double)
