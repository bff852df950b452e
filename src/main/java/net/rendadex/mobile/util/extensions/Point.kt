/*
 * Adds and subtracts points as vectors, always returning a new PointF; integer Point coordinates
 * are widened to float.
 */
package net.rendadex.mobile.util.extensions

import android.graphics.Point
import android.graphics.PointF

operator fun Point.minus(point: PointF) = PointF(x - point.x, y - point.y)

operator fun PointF.minus(point: PointF) = PointF(x - point.x, y - point.y)

operator fun Point.plus(point: PointF) = PointF(x + point.x, y + point.y)

operator fun PointF.plus(point: PointF) = PointF(x + point.x, y + point.y)
