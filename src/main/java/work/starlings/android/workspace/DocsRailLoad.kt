/*
 * Suspends until the given docs rail state has finished its own load.
 */
package work.starlings.android.workspace

import work.starlings.android.workspace.docs.DocsRailState

suspend fun loadDocsRail(rail: DocsRailState) {
    rail.load()
}
