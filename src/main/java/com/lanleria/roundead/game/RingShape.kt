/*
 * Builds ring outlines as Android paths by sampling 160 evenly spaced angles around the origin and
 * scaling each one by a shape's radius factor. A morph blends two shapes' factors linearly at each
 * angle. A gap skips the samples near gapAngle and leaves the outline open.
 */
package com.lanleria.roundead.game

import android.graphics.Path
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Builds ring paths: regular or concave N-gons (32+ sides render as a circle), with shape-morph support. */
object RingShape {

    /** Unit-radius factor for an N-gon (or its concave star variant) at the given angle. */
    fun radiusFactor(sides: Int, concave: Boolean, angle: Float): Float {
        // Concave: the factor is 1 at sector edges and 0.42 mid-sector, so 5 sides give a
        // five-pointed star whose inner corners sit at 0.42 of the radius.
        return if (concave) {
            val arc = (2 * PI / sides).toFloat()
            val half = arc / 2
            // fold the angle into [0, half] within its sector
            var local = angle % arc
            if (local < 0f) local += arc
            if (local > half) local = arc - local
            sin(half) * 0.42f / (sin(half - local) * 0.42f + sin(local))
        } else {
            // Only the convex branch turns 32 or more sides into a circle.
            if (sides >= 32) return 1f
            val arc = (2 * PI / sides).toFloat()
            val local = angle % arc - arc / 2
            // Straight edge between vertices: mid-edge, where local is 0, gives cos(arc/2), which
            // is 0.707 for a square, and both sector ends give 1.
            cos(arc / 2) / cos(local)
        }
    }

    /**
     * t = 0 gives shape a and t = 1 gives shape b. For a square morphing into a circle at t = 0.5,
     * the mid-edge factor is about 0.854.
     */
    fun morphFactor(a: ShapeProfile, b: ShapeProfile, t: Float, angle: Float): Float {
        return radiusFactor(a.sides, a.concave, angle) +
            (radiusFactor(b.sides, b.concave, angle) - radiusFactor(a.sides, a.concave, angle)) * t
    }

    /** Ring path centered at origin, vertices at angle+rotation, with an optional arc gap. */
    fun path(sides: Int, concave: Boolean, radius: Float, rotation: Float, gap: Float, gapAngle: Float = (PI / 2).toFloat()): Path {
        val path = Path()
        val steps = 160
        var first = true
        // With a gap, the open arc samples through 2π so it reaches its starting angle. A closed
        // outline stops one step short, and close() joins the ends.
        val lim = if (gap > 0f) steps else steps - 1
        for (i in 0..lim) {
            val theta = i.toFloat() / steps * (2 * PI).toFloat()
            val actual = theta + rotation
            if (gap > 0f) {
                var dg = (actual - gapAngle) % (2 * PI).toFloat()
                if (dg > PI) dg -= (2 * PI).toFloat()
                if (dg < -PI) dg += (2 * PI).toFloat()
                // Drops points within gap radians on either side of gapAngle, so the hole spans 2
                // × gap. Setting first = true makes the outline restart with moveTo after the
                // hole.
                if (abs(dg) < gap) { first = true; continue }
            }
            // Unrotated theta picks the shape, so rotation turns the whole outline.
            val rf = radiusFactor(sides, concave, theta)
            val r = rf * radius
            val x = cos(actual) * r; val y = sin(actual) * r
            if (first) { path.moveTo(x, y); first = false } else path.lineTo(x, y)
        }
        if (gap <= 0f) path.close()
        return path
    }

    fun morphPath(a: ShapeProfile, b: ShapeProfile, t: Float, radius: Float, rotation: Float, gap: Float, gapAngle: Float = (PI / 2).toFloat()): Path =
        buildPath(radius, rotation, gap, gapAngle) { theta -> morphFactor(a, b, t, theta) }

    /**
     * Uses the same sampling and gap rule as path, with the factor supplied per angle.
     */
    private fun buildPath(radius: Float, rotation: Float, gap: Float, gapAngle: Float, rf: (Float) -> Float): Path {
        val path = Path()
        val steps = 160
        var first = true
        val lim = if (gap > 0f) steps else steps - 1
        for (i in 0..lim) {
            val theta = i.toFloat() / steps * (2 * PI).toFloat()
            val actual = theta + rotation
            if (gap > 0f) {
                var dg = (actual - gapAngle) % (2 * PI).toFloat()
                if (dg > PI) dg -= (2 * PI).toFloat()
                if (dg < -PI) dg += (2 * PI).toFloat()
                if (abs(dg) < gap) { first = true; continue }
            }
            val r = rf(theta) * radius
            val x = cos(actual) * r; val y = sin(actual) * r
            if (first) { path.moveTo(x, y); first = false } else path.lineTo(x, y)
        }
        if (gap <= 0f) path.close()
        return path
    }
}
