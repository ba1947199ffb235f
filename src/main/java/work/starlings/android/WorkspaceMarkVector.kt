/*
 * Turns SVG bytes into a list of paintable shapes, each paired with one affine transform built
 * from its own and its ancestors' transform attributes, plus a view box and an even-odd flag.
 * outline parses the XML, then a fresh Reader walks the element tree depth-first, passing the
 * combined transform and a hidden flag down to children and appending parts in document order.
 * Shape attributes become Shape values without interpreting path data, and fit maps the view box
 * onto a target canvas.
 */
package work.starlings.android

import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Reads a workspace mark SVG into an outline: the filled and stroked shapes
 * with their accumulated transforms, the document's view box, and whether
 * any shape asks for the even-odd fill rule.
 */
object WorkspaceMarkVector {

    /**
     * evenOdd holds for the whole outline, not per part.
     */
    data class Outline(
        val parts: List<Part>,
        val viewBox: Box,
        val evenOdd: Boolean,
    )

    data class Part(
        val shape: Shape,
        val transform: Affine,
        val strokeWidth: Double?, // null = filled
    )

    /**
     * Coordinates are the element's raw attribute values before any transform, and path data stays
     * an unparsed string.
     */
    sealed interface Shape {
        data class Line(val x1: Double, val y1: Double, val x2: Double, val y2: Double) : Shape
        data class Path(val d: String) : Shape
        data class Poly(val points: List<Double>, val closed: Boolean) : Shape
        data class Ellipse(val cx: Double, val cy: Double, val rx: Double, val ry: Double) : Shape
        data class Rect(
            val x: Double,
            val y: Double,
            val width: Double,
            val height: Double,
            val rx: Double,
            val ry: Double,
        ) : Shape
    }

    data class Box(val x: Double, val y: Double, val width: Double, val height: Double)

    /**
     * Maps a point as x' = a·x + c·y + tx and y' = b·x + d·y + ty, so (a, b) is the image of the x
     * axis and (c, d) the image of the y axis.
     */
    data class Affine(
        val a: Double,
        val b: Double,
        val c: Double,
        val d: Double,
        val tx: Double,
        val ty: Double,
    ) {
        /** `this` applied first, then `next`. */
        fun then(next: Affine): Affine = Affine(
            a * next.a + b * next.c,
            a * next.b + b * next.d,
            c * next.a + d * next.c,
            c * next.b + d * next.d,
            next.tx + (next.a * tx + next.c * ty),
            tx * next.b + ty * next.d + next.ty,
        )

        fun apply(x: Double, y: Double): Pair<Double, Double> =
            (a * x + c * y + tx) to (b * x + d * y + ty)

        companion object {
            val IDENTITY = Affine(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)
            fun translate(x: Double, y: Double) = Affine(1.0, 0.0, 0.0, 1.0, x, y)
            fun scale(x: Double, y: Double) = Affine(x, 0.0, 0.0, y, 0.0, 0.0)
            // Positive angles turn the x axis toward the y axis: rotate(π/2) maps (1, 0) to (0,
            // 1).
            fun rotate(radians: Double) = Affine(
                cos(radians), sin(radians),
                -sin(radians), cos(radians),
                0.0, 0.0,
            )
        }
    }

    /** True when the first 512 bytes of [data] contain an `<svg` tag. */
    fun isSvg(data: ByteArray): Boolean {
        // copyOf with a smaller length truncates, so at most 512 bytes are decoded as UTF-8;
        // lowercasing lets "<SVG" match, and empty input gives false.
        val head = data.copyOf(minOf(512, data.size)).decodeToString().lowercase()
        return "<svg" in head
    }

    fun outline(data: ByteArray): Outline? {
        // Any parse failure, including a document that declares a DOCTYPE, becomes null instead of
        // an exception.
        val document = runCatching {
            DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                isExpandEntityReferences = false
                // Each feature is set in its own runCatching so a parser lacking it still builds;
                // together they refuse DOCTYPE declarations and external entities.
                runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            }.newDocumentBuilder().parse(data.inputStream())
        }.getOrNull() ?: return null
        // A new Reader per call keeps parts, view box and flag from one document out of the next.
        val reader = Reader()
        reader.visit(document.documentElement, Affine.IDENTITY, hiddenAbove = false)
        // A document without a usable view box or without any paintable part yields null.
        val viewBox = reader.viewBox ?: return null
        if (reader.parts.isEmpty()) return null
        return Outline(reader.parts, viewBox, reader.evenOdd)
    }

    /** Uniform scale mapping [box] centered onto a [width]x[height] canvas. */
    fun fit(box: Box, width: Double, height: Double): Affine {
        // The smaller ratio makes the whole box fit, and the translation puts the box centre on
        // the canvas centre: box (0, 0, 100, 50) on 200x200 gives k = 2, tx = 0, ty = 50, so the
        // box lands on (0, 50) to (200, 150).
        val k = minOf(width / box.width, height / box.height)
        return Affine(
            k, 0.0, 0.0, k,
            width / 2 - (box.x + box.width / 2) * k,
            height / 2 - (box.y + box.height / 2) * k,
        )
    }

    /**
     * Holds the results of one walk; visit fills parts, viewBox and evenOdd as it goes.
     */
    private class Reader {
        val parts = mutableListOf<Part>()
        var viewBox: Box? = null
        var evenOdd = false

        fun visit(element: Element, inherited: Affine, hiddenAbove: Boolean) {
            // substringAfter returns the whole name when there is no colon, so "svg:rect" and
            // "rect" both become "rect".
            val tag = element.tagName.substringAfter(':').lowercase()
            // The element's own transform acts on points first, the inherited one after: scale(2)
            // inside a group with translate(5,0) maps (1, 0) to (2, 0) and then to (7, 0).
            val local = element.attr("transform")?.let(::transform)
                ?.then(inherited) ?: inherited
            // Contents of definition, clip, mask and metadata containers are
            // not painted directly, so they add no parts.
            val hidden = hiddenAbove || tag in HIDDEN_CONTAINERS
            if (!hidden) {
                when {
                    // Only the first visible svg element supplies the view box; a later nested svg
                    // is not a shape, so it is only descended into.
                    tag == "svg" && viewBox == null -> viewBox = viewBox(element)
                    else -> shape(tag, element)?.let { add(it, element, local) }
                }
            }
            val children = element.childNodes
            // Text and comment nodes are skipped, and the hidden flag passes down so anything
            // nested anywhere under a defs stays out.
            for (i in 0 until children.length) {
                val node = children.item(i)
                if (node.nodeType == Node.ELEMENT_NODE) {
                    visit(node as Element, local, hidden)
                }
            }
        }

        private fun add(shape: Shape, element: Element, transform: Affine) {
            // Only the shape's own fill-rule or clip-rule is checked, not its ancestors', and once
            // set the flag stays true.
            if (element.attr("fill-rule") == "evenodd" || element.attr("clip-rule") == "evenodd") {
                evenOdd = true
            }
            // A fill missing on the shape and all its ancestors counts as filled. A shape that is
            // both filled and stroked is kept only as a fill.
            val fill = element.inherited("fill") ?: ""
            when {
                fill.lowercase() != "none" -> parts += Part(shape, transform, strokeWidth = null)
                else -> {
                    // An unfilled shape counts only as a stroke band: its
                    // stroke-width, or 1 when just a stroke is set; with
                    // neither, or with stroke none, it is skipped.
                    val stroke = element.inherited("stroke")?.lowercase()
                    // A stroke-width with no stroke attribute still gives a band of that width,
                    // while stroke none drops the shape even if a width is set; fill none with
                    // stroke black and no width gives 1.0.
                    val width = if (stroke == "none") null else element.inherited("stroke-width")?.let(::number)
                        ?: if (stroke != null) 1.0 else null
                    width?.let { parts += Part(shape, transform, strokeWidth = it) }
                }
            }
        }

        private fun viewBox(element: Element): Box? {
            // A viewBox needs exactly four numbers with positive width and height; otherwise width
            // and height attributes are tried, and a value such as "100%" falls through to null.
            element.attr("viewBox")?.let { raw ->
                val nums = numbers(raw)
                if (nums.size == 4 && nums[2] > 0 && nums[3] > 0) {
                    return Box(nums[0], nums[1], nums[2], nums[3])
                }
            }
            val width = element.attr("width")?.let(::number)
            val height = element.attr("height")?.let(::number)
            if (width != null && height != null && width > 0 && height > 0) {
                return Box(0.0, 0.0, width, height)
            }
            return null
        }

        private fun Element.attr(name: String): String? =
            if (hasAttribute(name)) getAttribute(name) else null

        /**
         * Walks parent elements up to the document node; the nearest element carrying the
         * attribute wins, even with an empty value.
         */
        private fun Element.inherited(name: String): String? {
            var node: Node? = this
            while (node is Element) {
                node.attr(name)?.let { return it }
                node = node.parentNode
            }
            return null
        }

        /**
         * Missing or unparsable attributes read as 0.0, which is why sizes are checked for
         * positivity below.
         */
        private fun Element.num(name: String) = attr(name)?.let(::number) ?: 0.0

        private fun shape(name: String, e: Element): Shape? = when (name) {
            "path" -> e.attr("d")?.let { Shape.Path(it) }
            "rect" -> {
                val w = e.num("width")
                val h = e.num("height")
                if (w <= 0 || h <= 0) null else {
                    // Either radius stands in for a missing other, each capped at half its side:
                    // width 10, height 4 and only rx 3 give rx 3 and ry 2.
                    val rx = minOf(e.attr("rx")?.let(::number) ?: e.attr("ry")?.let(::number) ?: 0.0, w / 2)
                    val ry = minOf(e.attr("ry")?.let(::number) ?: rx, h / 2)
                    Shape.Rect(e.num("x"), e.num("y"), w, h, rx, ry)
                }
            }
            "circle" -> e.num("r").takeIf { !(it <= 0) }
                ?.let { Shape.Ellipse(e.num("cx"), e.num("cy"), it, it) }
            "ellipse" -> {
                val rx = e.num("rx")
                val ry = e.num("ry")
                if (rx <= 0 || ry <= 0) null else Shape.Ellipse(e.num("cx"), e.num("cy"), rx, ry)
            }
            "line" -> Shape.Line(e.num("x1"), e.num("y1"), e.num("x2"), e.num("y2"))
            "polyline", "polygon" -> numbers(e.attr("points") ?: "")
                .let { Shape.Poly(it.take(it.size - it.size % 2), name == "polygon") }
                .takeIf { it.points.size >= 4 }
            else -> null
        }
    }

    // Containers whose contents are not painted directly; compared against
    // the lower-cased local tag name.
    private val HIDDEN_CONTAINERS =
        setOf(
            "defs", "clippath", "mask", "pattern", "symbol",
            "style", "title", "metadata", "lineargradient", "radialgradient",
        )

    /**
     * Captures each step's name and the raw text inside its parentheses.
     */
    private val TRANSFORM_STEP = Regex("""([a-zA-Z]+)\s*\(([^)]*)\)""")

    fun transform(raw: String): Affine {
        var result = Affine.IDENTITY
        // For "translate(10,0) scale(2)" the point (1, 0) is scaled to (2, 0) and then moved to
        // (12, 0).
        for (m in TRANSFORM_STEP.findAll(raw)) {
            val v = numbers(m.groupValues[2])
            // Missing arguments default per step: translate to 0, scale's y to its x, angles to 0
            // degrees; rotate with a centre moves that centre to the origin, turns, and moves
            // back; matrix needs exactly six numbers, and unknown names act as identity.
            val step = when (m.groupValues[1].lowercase()) {
                "translate" -> Affine.translate(v.getOrElse(0) { 0.0 }, v.getOrElse(1) { 0.0 })
                "scale" -> Affine.scale(v.getOrElse(0) { 1.0 }, v.getOrElse(1) { v.getOrElse(0) { 1.0 } })
                "rotate" -> Affine.rotate(v.getOrElse(0) { 0.0 } * Math.PI / 180).let { r ->
                    if (v.size >= 3) Affine.translate(-v[1], -v[2]).then(r).then(Affine.translate(v[1], v[2]))
                    else r
                }
                "skewx" -> Affine(1.0, 0.0, tan(v.getOrElse(0) { 0.0 } * Math.PI / 180), 1.0, 0.0, 0.0)
                "skewy" -> Affine(1.0, tan(v.getOrElse(0) { 0.0 } * Math.PI / 180), 0.0, 1.0, 0.0, 0.0)
                "matrix" -> if (v.size == 6) Affine(v[0], v[1], v[2], v[3], v[4], v[5]) else Affine.IDENTITY
                else -> Affine.IDENTITY
            }
            result = step.then(result) // later steps act on the point first
        }
        return result
    }

    /**
     * Empty pieces from repeated separators fail to parse and are dropped, as is any token that is
     * not a plain number.
     */
    private fun numbers(raw: String): List<Double> =
        raw.split(' ', ',', '\n', '\t').mapNotNull { it.toDoubleOrNull() }

    /**
     * Removes every "px" in the text; other units or percentages give null.
     */
    private fun number(raw: String): Double? =
        raw.trim().replace("px", "").toDoubleOrNull()
}
