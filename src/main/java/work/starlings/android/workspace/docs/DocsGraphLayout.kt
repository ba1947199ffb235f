/*
 * Computes deterministic starting positions and settled coordinates for a graph of documents.
 * Documents are bucketed by the first path segment via groupName, the buckets are ordered with
 * scalarOrder, and seed puts each bucket's center on a circle and its members on a golden-angle
 * spiral around that center. positions turns edge ids into indices of the first matching node,
 * hands nodes and links to DocsGraphForces, and ticks it until it settles or 1000 steps pass. It
 * then reads back one point per distinct id. fitBounds, shortTitle and radius are standalone
 * helpers for framing the view, shortening labels and sizing nodes.
 */
package work.starlings.android.workspace.docs

import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object DocsGraphLayout {
    /**
     * Compares strings code point by code point until the first mismatch,
     * then falls back to the number of code points.
     */
    val scalarOrder: Comparator<String> = Comparator { lhs, rhs ->
        val leftCodePoints = lhs.codePoints().toArray()
        // Code points are compared rather than UTF-16 units, so supplementary characters order by
        // scalar value. For example, "ab" and "abc" match on two code points and the shorter one
        // sorts first.
        val rightCodePoints = rhs.codePoints().toArray()
        for (index in 0 until minOf(leftCodePoints.size, rightCodePoints.size)) {
            val left = leftCodePoints[index]
            val right = rightCodePoints[index]
            if (left != right) return@Comparator left.compareTo(right)
        }
        leftCodePoints.size.compareTo(rightCodePoints.size)
    }

    /** The first non-empty path component, with dashes and underscores as spaces and each word capitalized. */
    fun groupName(path: String, unfiled: String = "Unfiled"): String {
        // Leading or doubled slashes are skipped, so "/team-notes/a.md" yields "team-notes", while
        // "" or "///" returns unfiled.
        val first = path.split('/').firstOrNull(String::isNotEmpty) ?: return unfiled
        val words = first.replace('-', ' ').replace('_', ' ')
        val output = StringBuilder(words.length)
        var startsWord = true
        var index = 0
        while (index < words.length) {
            val codePoint = words.codePointAt(index)
            val char = Character.toChars(codePoint)
            if (Character.isWhitespace(codePoint)) {
                output.append(char)
                startsWord = true
            } else {
                // The first code point of a word is upper-cased, the rest lower-cased.
                val text = String(char)
                output.append(if (startsWord) text.uppercase(Locale.ROOT) else text.lowercase(Locale.ROOT))
                startsWord = false
            }
            // Advancing by char.size steps over both halves of a surrogate pair. For example,
            // "api_guide" becomes "Api Guide".
            index += char.size
        }
        return output.toString()
    }

    /** True when lhs sorts before rhs in [scalarOrder]. */
    fun comesBefore(lhs: String, rhs: String): Boolean = scalarOrder.compare(lhs, rhs) < 0

    /** Keeps the first occurrence of each id, in the original order. */
    fun <T> uniqueDocuments(documents: List<T>, id: (T) -> String): List<T> {
        val seen = hashSetOf<String>()
        // seen.add returns false for an id already kept, which drops every later duplicate.
        return documents.filterTo(ArrayList()) { seen.add(id(it)) }
    }

    private const val MIN_ISLAND_SPACING = 150.0
    private const val MIN_NODE_SPACING = 56.0
    private const val CLUSTER_PADDING = 1.15

    class Seed(val points: List<DocsGraphPoint>, val centers: List<DocsGraphPoint>)

    /** Deterministic clustered layout: group centers on a circle, members on a spiral around each center. */
    fun seed(documents: List<DocsGraphNode>, unfiled: String = "Unfiled"): Seed {
        if (documents.isEmpty()) return Seed(emptyList(), emptyList())

        val groupedIndices = documents.indices.groupBy { groupName(documents[it].path, unfiled) }
        val groups = groupedIndices.keys.sortedWith(scalarOrder)
        val largestRing = groupedIndices.values.maxOfOrNull { memberRing(it.size) } ?: 0.0
        val islandRadius = if (groups.size > 1) {
            // Neighbouring centers are 2·r·sin(π/n) apart, so dividing the padded ring by sin(π/n)
            // keeps adjacent clusters apart. For example, 4 groups with a largest ring of 110 give
            // max(150, 224, 178.9) = 224. A single group sits at the origin.
            maxOf(MIN_ISLAND_SPACING, groups.size * MIN_NODE_SPACING, largestRing * CLUSTER_PADDING / sin(PI / groups.size))
        } else 0.0
        val deterministic = Comparator { leftIndex: Int, rightIndex: Int ->
            val lhs = documents[leftIndex]
            val rhs = documents[rightIndex]
            when {
                lhs.title != rhs.title -> scalarOrder.compare(lhs.title, rhs.title)
                lhs.path != rhs.path -> scalarOrder.compare(lhs.path, rhs.path)
                else -> scalarOrder.compare(lhs.id, rhs.id)
            }
        }
        val points = Array(documents.size) { DocsGraphPoint(0.0, 0.0) }
        val centers = Array(documents.size) { DocsGraphPoint(0.0, 0.0) }
        groups.forEachIndexed { groupIndex, group ->
            val angle = -PI / 2 + groupIndex.toDouble() / groups.size * PI * 2
            val center = DocsGraphPoint(cos(angle) * islandRadius, sin(angle) * islandRadius)
            val members = groupedIndices.getValue(group).sortedWith(deterministic)
            val ring = memberRing(members.size)
            members.forEachIndexed { memberIndex, nodeIndex ->
                // Golden angle in radians.
                val memberAngle = 2.399963229728653 * memberIndex
                // Scaling by sqrt((i+0.5)/n) gives each member an equal share of the disc's area.
                // For example, with 4 members and a ring of 110, the radii are about 38.9, 67.4,
                // 87.0 and 102.9.
                val memberRadius = sqrt((memberIndex + 0.5) / members.size) * ring
                points[nodeIndex] = DocsGraphPoint(
                    center.x + cos(memberAngle) * memberRadius,
                    center.y + sin(memberAngle) * memberRadius,
                )
                // Each node records its group's center, stored at the same index as in documents.
                centers[nodeIndex] = center
            }
        }
        return Seed(points.toList(), centers.toList())
    }

    /**
     * A single member gets the floor of 42, and a count of 4 gives 110.
     */
    private fun memberRing(count: Int) =
        maxOf(MIN_NODE_SPACING * 0.75, sqrt(count.toDouble()) * 55.0)

    /** Resolves links against the first node occurrence and settles the graph. */
    fun positions(
        documents: List<DocsGraphNode>,
        edges: List<DocsGraphEdge>,
        unfiled: String = "Unfiled",
    ): Map<String, DocsGraphPoint> {
        val indexesById = hashMapOf<String, Int>()
        // putIfAbsent keeps the first index for a repeated id, so links always attach to that
        // occurrence.
        documents.forEachIndexed { index, document -> indexesById.putIfAbsent(document.id, index) }
        val forces = DocsGraphForces(
            documents,
            edges.mapNotNull { edge ->
                val source = indexesById[edge.sourceId] ?: return@mapNotNull null
                // An edge is dropped when either of its ids has no node.
                val target = indexesById[edge.targetId] ?: return@mapNotNull null
                DocsGraphLink(source, target)
            },
            emptyMap(),
            unfiled,
        )
        // This runs at most 1000 ticks, and once isSettled holds, the remaining iterations do
        // nothing.
        repeat(1_000) { if (!forces.isSettled) forces.tick() }
        return buildMap {
            // Later duplicates of an id are ignored, so the map holds the first occurrence's
            // point.
            documents.forEachIndexed { index, document -> putIfAbsent(document.id, forces.point(index)) }
        }
    }

    fun fitBounds(points: List<DocsGraphPoint>): DocsGraphBounds {
        // An empty graph gets a default view centered on the origin.
        if (points.isEmpty()) return DocsGraphBounds(-520.0, -360.0, 1040.0, 720.0)
        val inset = 90.0
        val minX = points.minOf { it.x }
        val minY = points.minOf { it.y }
        val maxX = points.maxOf { it.x }
        val maxY = points.maxOf { it.y }
        // The extremes are padded by 90 on every side, with a minimum size of 720 by 480, so a
        // single point at (0,0) gives (-90, -90, 720, 480).
        return DocsGraphBounds(
            minX - inset,
            minY - inset,
            maxOf(720.0, maxX - minX + 2 * inset),
            maxOf(480.0, maxY - minY + 2 * inset),
        )
    }

    /**
     * Titles longer than 36 code points keep 34 code points plus an ellipsis, and the cut never
     * splits a surrogate pair.
     */
    fun shortTitle(title: String): String =
        if (title.codePointCount(0, title.length) <= 36) title
        else title.take(title.offsetByCodePoints(0, 34)) + "…"

    /**
     * Degree 0 gives 5.5 and degree 4 gives 7.5; from degree 25 onward the size is capped at 10.5.
     */
    fun radius(degree: Int): Double = minOf(10.5, 5.5 + sqrt(degree.toDouble()))
}
