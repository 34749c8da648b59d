/*
 * Checks and edits a four-corner quad in unit coordinates. moved applies a single corner change
 * only if valid still accepts the result.
 */
package kr.evberix.app.domain

import kotlin.math.abs

object CardGeometry {
    /**
     * Each corner is inset 0.05 from the edges, giving an area of 0.81 and every cross product
     * 0.81, so it passes valid.
     */
    val defaultCorners = listOf(CardPoint(0.05f, 0.05f), CardPoint(0.95f, 0.05f), CardPoint(0.95f, 0.95f), CardPoint(0.05f, 0.95f))

    // Accepts four finite corners inside the unit square forming a convex quad with enough area and edge length.
    fun valid(points: List<CardPoint>): Boolean {
        if (points.size != 4 || points.any { !it.x.isFinite() || !it.y.isFinite() || it.x !in 0f..1f || it.y !in 0f..1f }) return false
        val cross = points.indices.map { i ->
            val a = points[i]
            val b = points[(i + 1) % 4]
            val c = points[(i + 2) % 4]
            (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
        }
        // All turn directions must share one sign beyond the tolerance, either winding. This
        // rejects concave or self-crossing shapes.
        val sameTurn = cross.all { it > 0.0001f } || cross.all { it < -0.0001f }
        if (!sameTurn) return false
        var area = 0.0
        points.indices.forEach { i ->
            val a = points[i]
            val b = points[(i + 1) % 4]
            area += a.x * b.y - a.y * b.x
        }
        // The shoelace area must be at least 0.01, and each squared side above 0.0009, so every
        // side is longer than 0.03.
        return abs(area / 2.0) >= 0.01 && points.indices.all { i ->
            val a = points[i]
            val b = points[(i + 1) % 4]
            (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) > 0.0009f
        }
    }

    fun moved(points: List<CardPoint>, index: Int, x: Float, y: Float): List<CardPoint> {
        if (index !in points.indices || !x.isFinite() || !y.isFinite()) return points
        val next = points.toMutableList()
        next[index] = CardPoint(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))
        // A move that breaks validity returns the old list, so the corner stays put.
        return if (valid(next)) next else points
    }
}
