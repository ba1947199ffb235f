package work.starlings.android

/**
 * Pure geometry for the meeting stage: the equal tile grid ([equalGrid]) and
 * the screen-share layout ([screenShare]).
 */
object StageLayout {
    /** Equal grid without margins. */
    data class GridPlan(val columns: Int, val rows: Int, val cell: Float)

    /** Where the participant rail sits during a screen share. */
    enum class RailMode { NONE, OVERLAY, HORIZONTAL, VERTICAL }

    /**
     * [columns] x [rows] of square cells; the column count that gives the
     * largest cell wins.
     */
    fun equalGrid(tileCount: Int, width: Float, height: Float, spacing: Float): GridPlan {
        // A count of zero or less is laid out as one tile, so the loop always runs.
        val n = kotlin.math.max(tileCount, 1)
        var best = GridPlan(n, 1, 0f)
        // For example, 3 tiles in 300x100 with spacing 12: one column gives 25.3 cells, two give
        // 44 and three give 92, so 3x1 wins.
        for (cols in 1..n) {
            val rows = kotlin.math.ceil(n.toDouble() / cols).toInt()
            val w = (width - (cols - 1) * spacing) / cols
            val h = (height - (rows - 1) * spacing) / rows
            if (w <= 0f || h <= 0f) continue
            val cell = kotlin.math.min(w, h) // square cells; keep the largest
            // Only a strictly larger cell wins, so a tie keeps the fewer columns.
            if (cell > best.cell) best = GridPlan(cols, rows, cell)
        }
        if (best.cell <= 0f) {
            // Extremely small stage: one row, at least 1 wide, instead of invalid geometry.
            return GridPlan(n, 1, kotlin.math.max(1f, kotlin.math.min(width / n, height)))
        }
        return best
    }

    /**
     * Presentation stage. Small meetings, or an explicit overlay choice, use a
     * floating overlay band at the top or bottom, placed clear of the local
     * self-view when possible. Otherwise the participants move into a docked
     * rail, vertical beside a wide share or horizontal above or below it, on
     * the side away from the self-view.
     */
    fun screenShare(
        width: Float,
        height: Float,
        participantCount: Int,
        localInset: StageRect? = null,
        choice: ScreenShareChoice = ScreenShareChoice.AUTOMATIC,
        spacing: Float = TILE_SPACING,
    ): ScreenSharePlan {
        val full = StageRect(0f, 0f, width, height)
        // With no area or no one to show, the share fills the stage and the rail is empty.
        if (width <= 0f || height <= 0f || participantCount <= 0) {
            return ScreenSharePlan(full, StageRect.ZERO, 0f, 0f, emptyList(), RailMode.NONE)
        }
        val overlayHeight = OVERLAY_TILE + spacing
        // RAIL never overlays. OVERLAY always does when the band fits the height, because overlay
        // never returns null for it. AUTOMATIC tries it for up to four people.
        val useOverlay = choice != ScreenShareChoice.RAIL &&
            (choice == ScreenShareChoice.OVERLAY || participantCount <= MAX_OVERLAY_PARTICIPANTS) &&
            height >= overlayHeight
        if (useOverlay) {
            // A null result means the automatic band found no clear spot, so a docked rail is
            // used.
            overlay(
                count = participantCount,
                width = width,
                height = height,
                localInset = localInset,
                spacing = spacing,
                allowOverflow = choice == ScreenShareChoice.OVERLAY,
            )?.let { (y, requiredWidth, tiles) ->
                return ScreenSharePlan(
                    share = full,
                    rail = StageRect(0f, y, width, overlayHeight),
                    railContentWidth = requiredWidth,
                    railContentHeight = overlayHeight,
                    participants = tiles,
                    railMode = RailMode.OVERLAY,
                )
            }
        }
        // Needs a wide stage with 480 left for the share. For example, 1000x700 passes, since 1000
        // >= 875 and 1000 - 144 - 12 = 844.
        val canPlaceVertical =
            width >= height * 1.25f && width - DOCKED_VERTICAL_RAIL_WIDTH - spacing >= MIN_SHARE_WIDTH_BESIDE_RAIL
        return if (canPlaceVertical) {
            // A self-view centred in the right 30% puts the rail on the left, away from it.
            val leading = localInset != null && localInset.midX > width * 0.7f
            val shareWidth = width - DOCKED_VERTICAL_RAIL_WIDTH - spacing
            val rail = StageRect(
                x = if (leading) 0f else shareWidth + spacing,
                y = 0f,
                width = DOCKED_VERTICAL_RAIL_WIDTH,
                height = height,
            )
            val share = StageRect(
                x = if (leading) DOCKED_VERTICAL_RAIL_WIDTH + spacing else 0f,
                y = 0f,
                width = shareWidth,
                height = height,
            )
            // This is 112 at the default spacing, since 144 - 24 = 120.
            val tile = minOf(DOCKED_VERTICAL_TILE, DOCKED_VERTICAL_RAIL_WIDTH - spacing * 2f)
            // Six people need 6*112 + 7*12 = 756, which is more than a shorter stage holds.
            val contentHeight =
                maxOf(height, participantCount * tile + (participantCount + 1) * spacing)
            val tiles = (0 until participantCount).map { index ->
                StageRect(
                    x = (DOCKED_VERTICAL_RAIL_WIDTH - tile) / 2f,
                    y = spacing + index * (tile + spacing),
                    width = tile,
                    height = tile,
                )
            }
            ScreenSharePlan(share, rail, DOCKED_VERTICAL_RAIL_WIDTH, contentHeight, tiles, RailMode.VERTICAL)
        } else {
            // At most 100, and always leaves at least 1 for the share after spacing.
            val rail = minOf(DOCKED_HORIZONTAL_RAIL_HEIGHT, kotlin.math.max(1f, height - spacing - 1f))
            val shareHeight = kotlin.math.max(1f, height - rail - spacing)
            // A self-view in the bottom 30% moves the rail to the top.
            val leading = localInset != null && localInset.midY > height * 0.7f
            val railRect = StageRect(0f, if (leading) 0f else shareHeight + spacing, width, rail)
            val share = StageRect(0f, if (leading) rail + spacing else 0f, width, shareHeight)
            // This is 76 with the full 100 rail and spacing 12.
            val tile = kotlin.math.max(1f, minOf(DOCKED_HORIZONTAL_TILE, rail - spacing))
            // Ten people need 10*76 + 11*12 = 892, wider than a narrower stage.
            val requiredWidth = kotlin.math.max(width, participantCount * tile + (participantCount + 1) * spacing)
            val tiles = (0 until participantCount).map { index ->
                StageRect(spacing + index * (tile + spacing), (rail - tile) / 2f, tile, tile)
            }
            ScreenSharePlan(share, railRect, requiredWidth, rail, tiles, RailMode.HORIZONTAL)
        }
    }

    /** How participants are shown during a screen share. */
    enum class ScreenShareChoice(val wire: String) {
        AUTOMATIC("automatic"),
        OVERLAY("overlay"),
        RAIL("rail"),
    }

    /**
     * [share] is the presentation. [rail] is its overlay band, vertical side
     * rail, or horizontal rail. [railContentWidth] / [railContentHeight] are
     * the size of the rail's content; [participants] are the tile rectangles
     * in rail coordinates.
     */
    data class ScreenSharePlan(
        val share: StageRect,
        val rail: StageRect,
        val railContentWidth: Float,
        val railContentHeight: Float,
        val participants: List<StageRect>,
        val railMode: RailMode,
    )

    const val TILE_SPACING = 12f
    private const val OVERLAY_TILE = 76f
    private const val MAX_OVERLAY_PARTICIPANTS = 4
    private const val DOCKED_VERTICAL_RAIL_WIDTH = 144f
    private const val DOCKED_VERTICAL_TILE = 112f
    private const val MIN_SHARE_WIDTH_BESIDE_RAIL = 480f
    private const val DOCKED_HORIZONTAL_RAIL_HEIGHT = 100f
    private const val DOCKED_HORIZONTAL_TILE = 76f

    /**
     * 20% of the width, kept within 76..128; a stage 500 wide gives 100.
     */
    fun selfInsetSide(stageWidth: Float): Float =
        kotlin.math.min(kotlin.math.max(stageWidth * 0.20f, 76f), 128f)

    private fun overlay(
        count: Int,
        width: Float,
        height: Float,
        localInset: StageRect?,
        spacing: Float,
        allowOverflow: Boolean,
    ): Triple<Float, Float, List<StageRect>>? {
        val padded = localInset?.inset(-spacing / 2f)
        val contentWidth = count * OVERLAY_TILE + (count - 1) * spacing
        // Counts spacing at both ends; four tiles need 5*12 + 4*76 = 364.
        val requiredWidth = maxOf(width, (count + 1) * spacing + count * OVERLAY_TILE)
        // Centered when the tiles fit, otherwise starting at the left edge.
        val start = if (requiredWidth <= width) {
            maxOf(spacing, (width - contentWidth) / 2f)
        } else {
            spacing
        }
        // Tiles sit half a spacing down, which centres them in the 88-high band at the default
        // spacing.
        val baseTiles = (0 until count).map { index ->
            StageRect(start + index * (OVERLAY_TILE + spacing), spacing / 2f, OVERLAY_TILE, OVERLAY_TILE)
        }
        // The top is tried before the bottom.
        val candidateTops = listOf(0f, maxOf(0f, height - (OVERLAY_TILE + spacing)))
        // Tiles hit by the padded self-view when the band sits at [top].
        fun collisions(top: Float): Int = baseTiles.count { padded?.offset(0f, -top)?.intersects(it) == true }
        // A spot is clear only if the tiles fit the width (unless overflow is allowed), the band
        // fits the height, and no tile meets the self-view.
        val clear = candidateTops.firstOrNull { top ->
            (allowOverflow || requiredWidth <= width) &&
                top + (OVERLAY_TILE + spacing) <= height && collisions(top) == 0
        }
        // With overflow allowed, the band takes the spot with the fewest collisions, and the top
        // wins a tie.
        return when {
            clear != null -> Triple(clear, requiredWidth, baseTiles)
            // Automatic mode gives up here so the caller docks a rail.
            !allowOverflow -> null
            else -> Triple(candidateTops.minBy(::collisions), requiredWidth, baseTiles)
        }
    }
}
