/*
 * Exercises the view, the texture surface and the gate headlessly against the engine used in
 * tests, which exposes live objects, rendered targets and a GPU stall switch. scene composes into
 * a 200×100 ImageComposeScene and renders frames at ever later times from a shared clock. Each
 * test changes snapshot state and renders more frames. It then checks the view's options, the
 * order of rendered targets, the SurfaceStats counters and which engine objects are still alive.
 */
package io.github.drametor.filament.compose

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.drametor.filament.AntiAliasing
import io.github.drametor.filament.BlendMode
import io.github.drametor.filament.Dithering
import io.github.drametor.filament.Engine
import io.github.drametor.filament.Fence
import io.github.drametor.filament.View
import io.github.drametor.filament.compose.internal.NucleusTextureSurface
import io.github.drametor.filament.compose.internal.PausedFrameGate
import io.github.drametor.filament.compose.internal.SurfaceStats
import io.github.drametor.filament.compose.internal.target.createGpuTargets
import io.github.drametor.filament.compose.scene.Bloom
import io.github.drametor.filament.compose.scene.CameraState
import io.github.drametor.filament.compose.scene.ColorGrade
import io.github.drametor.filament.compose.scene.Fog
import io.github.drametor.filament.compose.scene.PostProcessing
import io.github.drametor.filament.compose.scene.Shadows
import io.github.drametor.filament.compose.scene.ToneMapping
import io.github.drametor.filament.compose.scene.rememberCameraState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Composes [content] headless and renders [frames] frames, one per 16 ms. */
fun scene(frames: Int = 1, content: @Composable () -> Unit): ImageComposeScene =
    ImageComposeScene(200, 100, content = content).also { it.frames(frames) }

/**
 * Shared by every scene, so frame times only ever grow; each frame comes 16 ms after the one
 * before.
 */
private var clock = 0L

/**
 * Pre-increment: the first frame renders at 16 ms, never at 0.
 */
fun ImageComposeScene.frames(count: Int) = repeat(count) { render(16_000_000L * ++clock) }

class FilamentViewTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh engine.
     */
    private val engine = Engine.create()

    @Test
    fun `a view shows its scene with the options given, and stops after one paused frame`() {
        lateinit var cameraState: CameraState
        val viewState = FilamentViewState()
        var width by mutableStateOf(200)
        var enabled by mutableStateOf(true)
        var shown by mutableStateOf(true)
        lateinit var filamentScene: FilamentScene
        // Three frames, so the view is created and sized and has rendered into both targets before
        // the checks.
        val ui = scene(3) {
            filamentScene = rememberFilamentScene(engine)
            val camera = rememberCameraState().also { cameraState = it }
            if (shown) {
                FilamentView(
                    filamentScene, Modifier.size(width.dp, 100.dp), camera, viewState, shadows = Shadows.Vsm,
                    stencilBufferEnabled = true, transparent = true, renderingEnabled = enabled,
                )
            }
        }
        val view = assertNotNull(viewState.view)
        val renderer = assertNotNull(viewState.renderer)
        assertEquals(filamentScene.scene, view.scene)
        assertEquals(View.ShadowType.VSM, view.shadowType)
        assertTrue(view.stencilBufferEnabled && view.frustumCullingEnabled && !view.screenSpaceRefractionEnabled)
        assertEquals(BlendMode.TRANSLUCENT, view.blendMode)
        assertTrue(renderer.clearOptions.clear)
        // The 200×100 size reaches the viewport, and its aspect of 2 shows in the projection entry
        // checked next.
        assertEquals(View.Viewport(0, 0, 200, 100), view.viewport)
        assertEquals(2.0, view.camera!!.projection[1])
        assertEquals(view.camera, cameraState.camera)
        // Frames alternate between targets, so three frames reach at least two.
        assertTrue(renderer.renderedTargets.size >= 2)

        // Resizing reports the new aspect, so the same projection entry becomes 1.0 at 100×100.
        width = 100
        ui.frames(1)
        assertEquals(1.0, view.camera!!.projection[1])

        // The first four frames let the paused frame arrive and the gate stop the loop; the next
        // four must add no rendered target.
        enabled = false
        ui.frames(4)
        val rendered = renderer.renderedTargets.size
        ui.frames(4)
        assertEquals(rendered, renderer.renderedTargets.size)

        // Removing the view detaches the state and destroys both the view and the renderer on the
        // engine.
        shown = false
        ui.frames(1)
        assertNull(viewState.view)
        assertFalse(view in engine.alive || renderer in engine.alive)
    }

    @Test
    fun `post-processing sets each effect given and replaces the color grading`() {
        val viewState = FilamentViewState()
        // Three effects given; the next config drops bloom and fog and changes the tone mapper.
        var config by mutableStateOf(
            PostProcessing(bloom = Bloom(strength = 0.3f), fog = Fog(density = 0.2f), colorGrade = ColorGrade(ToneMapping.Filmic)),
        )
        val ui = scene { FilamentView(rememberFilamentScene(engine), viewState = viewState, postProcessing = config) }
        val view = viewState.view!!
        assertTrue(view.bloomOptions.enabled && view.fogOptions.enabled)
        assertEquals(0.3f, view.bloomOptions.strength)
        assertEquals(0.2f, view.fogOptions.density)
        assertFalse(view.vignetteOptions.enabled || view.ambientOcclusionOptions.enabled || view.depthOfFieldOptions.enabled)
        assertFalse(view.multiSampleAntiAliasingOptions.enabled || view.temporalAntiAliasingOptions.enabled)
        assertEquals(AntiAliasing.FXAA, view.antiAliasing)
        assertEquals(Dithering.TEMPORAL, view.dithering)
        // Kept to show that replacing the color grade destroys this object while the new one stays
        // alive.
        val first = view.colorGrading!!
        assertEquals("Filmic", first.toneMapper)

        config = PostProcessing(colorGrade = ColorGrade(ToneMapping.Agx()))
        ui.frames(1)
        assertFalse(view.bloomOptions.enabled)
        assertFalse(first in engine.alive)
        assertEquals("Agx", view.colorGrading!!.toneMapper)
        assertTrue(view.colorGrading!! in engine.alive)
    }

    @Test
    fun `frames alternate between targets, skip a busy one and free the frame in flight on leave`() {
        val renderer = engine.createRenderer()
        val view = engine.createView()
        // Two targets, as the destructuring into a and b below expects.
        val targets = createGpuTargets(engine, 10, 10)
        var shown by mutableStateOf(true)
        // The counters are global, so the test compares them against a baseline taken here, not
        // against zero.
        SurfaceStats.enabled = true
        val delivered = SurfaceStats.framesDelivered.get()
        val ui = scene(3) {
            // Positional arguments: targets, rendering on, surface kind "test" and no texture
            // modifier.
            if (shown) NucleusTextureSurface(Modifier.size(10.dp), engine, renderer, view, targets, true, "test", Modifier)
        }
        val (a, b) = targets.map { it.renderTarget }
        // The third frame returns to the first target.
        assertEquals<List<Any?>>(listOf(a, b, a), renderer.renderedTargets)
        assertEquals(delivered + 3, SurfaceStats.framesDelivered.get())
        assertEquals("test", SurfaceStats.lastSurface)

        // The window still reads b: the frame is skipped.
        val busy = SurfaceStats.busyTargets.get()
        // Holding b's source makes beforeRender fail on the next frame, which would use b, so that
        // frame is counted as busy and skipped.
        assertTrue(targets[1].source.tryAcquire())
        ui.frames(1)
        targets[1].source.release()
        assertEquals(3, renderer.renderedTargets.size)
        assertEquals(busy + 1, SurfaceStats.busyTargets.get())

        // A stalled GPU leaves the in-flight frame's fence alive; leaving the composition then
        // destroys it and releases the target's source, which the last tryAcquire shows.
        engine.gpuStalled = true
        ui.frames(1)
        assertTrue(engine.alive.any { it is Fence })
        shown = false
        ui.frames(1)
        assertFalse(engine.alive.any { it is Fence })
        assertTrue(targets[1].source.tryAcquire())
    }

    @Test
    fun `the gate stops the loop only for a frame rendered while paused`() {
        val gate = PausedFrameGate()
        gate.delivered(paused = false)
        // A frame rendered while rendering was on does not close the gate.
        assertTrue(gate.loopEnabled(renderingEnabled = false))
        gate.delivered(paused = true)
        assertFalse(gate.loopEnabled(renderingEnabled = false))
        // Turning rendering back on reopens the loop no matter what the flag holds.
        assertTrue(gate.loopEnabled(renderingEnabled = true))
    }
}
