/*
 * Drives per-frame rendering from the composition's frame clock and keeps counters about it.
 * FilamentRenderLoop loops while it is enabled. PausedFrameGate is remembered anew for each pause
 * or target set and tells whether the loop must keep running after rendering is turned off.
 * SurfaceStats holds global counters that record only while enabled.
 */
package io.github.drametor.filament.compose.internal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import java.util.concurrent.atomic.AtomicLong

/** Calls [onFrame] with each frame's time while [enabled]. */
@Composable
internal fun FilamentRenderLoop(enabled: Boolean, onFrame: (Long) -> Unit) {
    // A change of enabled or onFrame cancels the loop and starts it again; enabled is captured, so
    // with false the block exits at once and stays stopped until a key changes.
    LaunchedEffect(enabled, onFrame) {
        while (enabled) withFrameNanos(onFrame)
    }
}

/**
 * Keeps the render loop running after rendering is paused until a frame rendered while paused has
 * been delivered, so that the last state shows before the loop stops.
 */
internal class PausedFrameGate {
    /**
     * Snapshot state, so a composition that reads loopEnabled recomposes once a paused frame is
     * delivered.
     */
    private val pausedFrameDelivered = mutableStateOf(false)

    /**
     * Runs while rendering is on, or while paused until one paused frame has arrived; e.g. paused
     * and not yet delivered gives true, and after that delivery false.
     */
    fun loopEnabled(renderingEnabled: Boolean): Boolean = renderingEnabled || !pausedFrameDelivered.value

    /** A frame was delivered; [paused] tells whether it was rendered while paused. */
    fun delivered(paused: Boolean) {
        // A frame rendered before the pause leaves the gate open, so the loop waits for a frame
        // that shows the paused state.
        if (paused) pausedFrameDelivered.value = true
    }
}

/** A new gate for each pause and each new set of targets. */
@Composable
internal fun rememberPausedFrameGate(renderingEnabled: Boolean, targets: List<GpuTarget>): PausedFrameGate =
    remember(renderingEnabled, targets) { PausedFrameGate() }

/** Counters of the texture surfaces; the surfaces count only while [enabled]. */
internal object SurfaceStats {
    /**
     * Volatile fields and atomic counters keep writes visible to readers on other threads.
     */
    @Volatile var enabled = false
    val framesDue = AtomicLong()
    val framesDelivered = AtomicLong()
    val busyTargets = AtomicLong()
    val renderNanos = AtomicLong()

    /** The kind of the surface that last delivered a frame. */
    @Volatile var lastSurface: String? = null

    /** Every frame of the loop is due; it is counted. */
    fun frameDue(time: Long): Boolean {
        // Returns true whether or not counting is on, so every frame of the loop goes ahead.
        if (enabled) framesDue.incrementAndGet()
        return true
    }

    fun surface(kind: String) {
        if (enabled) lastSurface = kind
    }

    fun frameDelivered() {
        if (enabled) framesDelivered.incrementAndGet()
    }

    fun targetBusy() {
        if (enabled) busyTargets.incrementAndGet()
    }
}
