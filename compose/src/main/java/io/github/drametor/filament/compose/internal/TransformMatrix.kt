/*
 * Builds the 4×4 local transform that Transformable hands to the transform manager, reading null
 * parts as identity. Rotation degrees become radians, and the rotation is built as Rz·Ry·Rx. Each
 * of its columns is multiplied by that axis's scale, and the translation column folds in the pivot
 * so that rotation and scale happen about the pivot.
 */
package io.github.drametor.filament.compose.internal

import io.github.drametor.filament.compose.scene.Position
import io.github.drametor.filament.compose.scene.Rotation
import io.github.drametor.filament.compose.scene.Scale
import kotlin.math.cos
import kotlin.math.sin

/** Column-major matrix of T([position]) · T([pivot]) · R([rotation]) · S([scale]) · T(−[pivot]). */
internal fun transformMatrix(
    position: Position?,
    rotation: Rotation?,
    scale: Scale?,
    pivot: Position?,
): FloatArray {
    // A null rotation means 0 degrees on every axis, and a null scale below means 1.
    val (x, y, z) = listOf(rotation?.x ?: 0f, rotation?.y ?: 0f, rotation?.z ?: 0f).map { Math.toRadians(it.toDouble()) }
    val (cx, sx, cy) = listOf(cos(x), sin(x), cos(y))
    val (sy, cz, sz) = listOf(sin(y), cos(z), sin(z))
    // Rows of Rz · Ry · Rx: the X rotation applies first.
    val r = arrayOf(
        doubleArrayOf(cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx),
        doubleArrayOf(sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx),
        doubleArrayOf(-sy, cy * sx, cy * cx),
    )
    val s = listOf(scale?.x ?: 1f, scale?.y ?: 1f, scale?.z ?: 1f)
    val p = listOf(position?.x ?: 0f, position?.y ?: 0f, position?.z ?: 0f)
    val v = listOf(pivot?.x ?: 0f, pivot?.y ?: 0f, pivot?.z ?: 0f)
    val m = FloatArray(16)
    for (row in 0..2) {
        // Column-major index col*4+row; scaling column col by s[col] gives R·S, so scale applies
        // before rotation.
        for (col in 0..2) m[col * 4 + row] = (r[row][col] * s[col]).toFloat()
        // Translation is position + pivot − (R·S)·pivot, using this row's three entries written
        // just above. E.g. no rotation, scale 2, pivot (1,0,0) and position 0 give m[12] = 1 − 2 =
        // −1, so x=1 maps to 2·1 − 1 = 1 and the pivot stays put.
        m[12 + row] = p[row] + v[row] - (0..2).map { m[it * 4 + row] * v[it] }.sum()
    }
    // The bottom row stays 0, 0, 0, 1: an affine transform with no projection.
    m[15] = 1f
    return m
}
