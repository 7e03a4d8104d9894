package io.github.drametor.filament.compose.internal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.node.Ref
import dev.nucleusframework.window.tao.TextureView
import io.github.drametor.filament.Engine
import io.github.drametor.filament.Fence
import io.github.drametor.filament.Renderer
import io.github.drametor.filament.View

// Renders the Filament view into one of several [GpuTarget]s, always one that is not currently
// shown, and only shows a target once the fence of its frame has signalled. Each due frame of
// the [FilamentRenderLoop] bumps `requested`; the container's draw pass then renders a new frame.
@Composable
public fun NucleusTextureSurface(
    modifier: Modifier,
    engine: Engine,
    renderer: Renderer,
    view: View,
    targets: List<GpuTarget>,
    renderingEnabled: Boolean,
    kind: String,
    textureModifier: Modifier,
) {
    val gate = rememberPausedFrameGate(renderingEnabled, targets)
    // Index of the target currently drawn; the others stay hidden.
    val shown = remember(targets) { mutableIntStateOf(-1) }

    val requested = remember { mutableIntStateOf(0) }
    // A plain Ref rather than state, so the write in the draw pass causes no new invalidation. It
    // starts null with each new target list, so the first draw after a change always renders.
    val rendered = remember(targets) { Ref<Int>() }

    // A frame submitted but not yet settled — see [InFlight].
    val inFlight = remember(targets) { Ref<InFlight?>() }

    // When the targets change or this leaves composition, destroy any outstanding fence and
    // release its target.
    DisposableEffect(targets) {
        onDispose {
            // The target was taken by beforeRender, so it must be released even though its frame
            // is dropped.
            inFlight.value?.let { frame ->
                engine.destroy(frame.fence)
                frame.target.afterRender()
            }
            inFlight.value = null
        }
    }

    // Each due frame bumps `requested`, which makes the draw pass below render a new frame.
    val loopEnabled = gate.loopEnabled(renderingEnabled)
    val onFrame = remember(targets) {
        { time: Long ->
            if (targets.isNotEmpty() && SurfaceStats.frameDue(time)) requested.intValue++
        }
    }
    FilamentRenderLoop(loopEnabled, onFrame)

    val container = modifier.drawWithContent {
        // Reading `requested` here subscribes this draw pass to it, so each bump redraws without
        // recomposing.
        if (targets.isNotEmpty() && rendered.value != requested.intValue) {
            rendered.value = requested.intValue
            // The pause flag is sampled now and travels with the frame to the gate when it
            // settles.
            render(targets, view, renderer, inFlight, engine, kind, gate, shown, paused = !renderingEnabled)
        }
        drawContent()
    }

    Box(modifier = container) {
        targets.forEachIndexed { index, target ->
            // Only the shown target's texture is drawn.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .drawWithContent {
                        // While `shown` is -1, before any frame settles, no texture is drawn.
                        if (shown.intValue == index) {
                            drawContent()
                        }
                    },
            ) {
                TextureView(
                    target.source,
                    textureModifier.fillMaxSize(),
                    target.controller,
                )
            }
        }
    }
}

/** Max time to wait for a just-submitted frame's GPU fence before leaving it for the next callback. */
private const val SYNC_WAIT_NANOS = 4_000_000L

/** A rendered and flushed frame waiting for its GPU work to complete.
 *
 * [paused] is the pause flag sampled when the frame was submitted. */
private class InFlight(val target: GpuTarget, val fence: Fence, val paused: Boolean)

/**
 * Waits up to [timeoutNanos] for [inFlight]'s GPU work, releases its target and makes it the
 * [shown] one. Returns false if the fence wait timed out, true otherwise (also when nothing is
 * in flight).
 */
private fun settle(
    inFlight: Ref<InFlight?>,
    engine: Engine,
    targets: List<GpuTarget>,
    backendName: String,
    gate: PausedFrameGate,
    shown: MutableIntState,
    timeoutNanos: Long,
): Boolean {
    val frame = inFlight.value ?: return true
    if (frame.fence.wait(Fence.Mode.FLUSH, timeoutNanos)
        == Fence.FenceStatus.TIMEOUT_EXPIRED
    ) {
        // The frame stays in `inFlight` and is retried on the next call.
        return false
    }

    // Cleared before teardown so disposal cannot destroy the same fence again.
    inFlight.value = null
    engine.destroy(frame.fence)
    frame.target.afterRender()

    // The previously shown target is hidden; the settled one becomes shown.
    targets.getOrNull(shown.intValue)?.hidden()

    // This is -1 if the target is not in `targets`, which hides every texture.
    shown.intValue = targets.indexOf(frame.target)

    frame.target.controller.markFrameAvailable()

    SurfaceStats.surface(backendName)
    SurfaceStats.frameDelivered()
    gate.delivered(frame.paused)
    return true
}

/**
 * Settles the last submitted frame, then renders the next into the first target that is not
 * shown and flushes it to the GPU, giving it up to [SYNC_WAIT_NANOS] to settle right away.
 */
private fun render(
    targets: List<GpuTarget>,
    view: View,
    renderer: Renderer,
    inFlight: Ref<InFlight?>,
    engine: Engine,
    backendName: String,
    gate: PausedFrameGate,
    shown: MutableIntState,
    paused: Boolean,
) {
    if (!SurfaceStats.enabled) {
        // A zero timeout only polls. If the previous frame is still running, this frame is
        // skipped, so at most one frame is ever in flight.
        if (!settle(inFlight, engine, targets, backendName, gate, shown, timeoutNanos = 0)) return
        // If the chosen target is still busy, skip this frame and let a later callback retry.
        val target =
            targets.filterIndexed { i, _ -> i != shown.intValue }.first()
        if (!target.beforeRender()) {
            SurfaceStats.targetBusy()
            return
        }
        view.renderTarget = target.renderTarget
        renderer.renderStandaloneView(view)
        // The fence is created after the frame's commands, so its signal covers them.
        inFlight.value = InFlight(target, engine.createFence(), paused)
        engine.flush()
        // Try to settle the new frame now; at most [SYNC_WAIT_NANOS] of it blocks the loop.
        settle(inFlight, engine, targets, backendName, gate, shown, SYNC_WAIT_NANOS)
        return
    }
    val timing = System.nanoTime()
    try {
        if (!settle(inFlight, engine, targets, backendName, gate, shown, timeoutNanos = 0)) return
        // If the chosen target is still busy, skip this frame and let a later callback retry.
        val target =
            targets.filterIndexed { i, _ -> i != shown.intValue }.first()
        if (!target.beforeRender()) {
            SurfaceStats.targetBusy()
            return
        }
        view.renderTarget = target.renderTarget
        renderer.renderStandaloneView(view)
        inFlight.value = InFlight(target, engine.createFence(), paused)
        engine.flush()
        // Try to settle the new frame now; at most [SYNC_WAIT_NANOS] of it blocks the loop.
        settle(inFlight, engine, targets, backendName, gate, shown, SYNC_WAIT_NANOS)
    } finally {
        // Runs on early returns too, so skipped frames still count toward render time.
        SurfaceStats.renderNanos.addAndGet(System.nanoTime() - timing)
    }
}
