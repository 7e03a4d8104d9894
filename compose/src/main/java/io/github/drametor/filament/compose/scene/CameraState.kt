/*
 * Holds a camera's placement and lens as snapshot state and copies them onto a Filament camera.
 * CameraState keeps position, target, field of view and clip planes observable. It also holds the
 * aspect the surface last reported and the camera it is attached to. snapshot reads the five state
 * values into an immutable CameraSnapshot, whose applyTo sets the projection and then the
 * orientation. Shadows maps public names onto the view's shadow types.
 */
package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.github.drametor.filament.Camera
import io.github.drametor.filament.View

/**
 * Where a [io.github.drametor.filament.compose.FilamentView]'s camera stands and what it looks at,
 * with its vertical field of view in degrees and its clipping planes.
 */
@Stable
public class CameraState(
    position: Position,
    target: Position,
    fovDegrees: Double,
    near: Double,
    far: Double,
) {
    public var position: Position by mutableStateOf(position)
    public var target: Position by mutableStateOf(target)
    public var fovDegrees: Double by mutableStateOf(fovDegrees)
    public var near: Double by mutableStateOf(near)
    public var far: Double by mutableStateOf(far)

    /** The width over height that the surface last reported. */
    public var aspect: Double = 1.0
        /**
         * Only library code sets it; as a plain field, not state, a change of it recomposes
         * nothing.
         */
        internal set

    /** The camera this state is applied to while a view shows it. */
    public var camera: Camera? = null
        private set

    /**
     * A later attach replaces the camera without notifying any reader, since camera is a plain
     * field.
     */
    internal fun attach(camera: Camera) {
        this.camera = camera
    }

    /**
     * Compares identity, so when a view detaches an old camera after a new one was attached, the
     * new one stays.
     */
    internal fun detach(camera: Camera) {
        if (this.camera === camera) this.camera = null
    }

    /** The current values; reading them in composition recomposes on their change. */
    internal fun snapshot(): CameraSnapshot = CameraSnapshot(position, target, fovDegrees, near, far)
}

/**
 * A data class, so two snapshots with the same values are equal.
 */
@Immutable
internal data class CameraSnapshot(
    val position: Position,
    val target: Position,
    val fovDegrees: Double,
    val near: Double,
    val far: Double,
) {
    /**
     * Vertical field of view, so the width that shows follows the aspect: at 45° and aspect 2 the
     * view shows twice the width it shows at aspect 1, for the same height. Up is always +Y.
     */
    fun applyTo(camera: Camera, aspect: Double) {
        camera.setProjection(fovDegrees, aspect, near, far, Camera.Fov.VERTICAL)
        camera.lookAt(
            position.x.toDouble(), position.y.toDouble(), position.z.toDouble(),
            target.x.toDouble(), target.y.toDouble(), target.z.toDouble(),
            0.0, 1.0, 0.0,
        )
    }
}

/** Remembers a [CameraState] with the given initial values. */
@Composable
public fun rememberCameraState(
    position: Position = Position(0f, 0f, 4f),
    target: Position = Position(0f),
    fovDegrees: Double = 45.0,
    near: Double = 0.1,
    far: Double = 100.0,
): CameraState = remember { CameraState(position, target, fovDegrees, near, far) }

/** The shadow-map technique of a view. */
public enum class Shadows(internal val type: View.ShadowType) {
    Pcf(View.ShadowType.PCF),
    Vsm(View.ShadowType.VSM),
    Dpcf(View.ShadowType.DPCF),
    Pcss(View.ShadowType.PCSS),
}

/**
 * Sets only the view's shadow type; any other shadow options stay as they are.
 */
internal fun Shadows.applyTo(view: View) {
    view.shadowType = type
}
