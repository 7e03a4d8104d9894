package io.github.drametor.filament.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.github.drametor.filament.BlendMode
import io.github.drametor.filament.Renderer
import io.github.drametor.filament.compose.internal.FilamentSurface
import io.github.drametor.filament.compose.internal.rememberOwned
import io.github.drametor.filament.compose.scene.CameraState
import io.github.drametor.filament.compose.scene.PostProcessing
import io.github.drametor.filament.compose.scene.Shadows
import io.github.drametor.filament.compose.scene.applyTo
import io.github.drametor.filament.compose.scene.rememberCameraState

/**
 * Composable that renders the contents of a [FilamentScene] into a native surface.
 *
 * @param scene Scene whose engine and content are rendered.
 * @param modifier Modifier for the underlying surface.
 * @param cameraState Camera configuration applied to the view's camera.
 * @param viewState State that is given the view and renderer while attached.
 * @param postProcessing Post-processing settings applied to the view.
 * @param frustumCullingEnabled View frustum-culling behavior.
 * @param shadows Shadow-map technique for the view.
 * @param screenSpaceRefractionEnabled Enables screen-space refraction on the view.
 * @param stencilBufferEnabled Enables the view's stencil buffer.
 * @param transparent Whether or not the underlying surface can be transparent.
 * @param renderingEnabled Whether the render loop runs.
 */
@Composable
fun FilamentView(
    scene: FilamentScene,
    modifier: Modifier = Modifier,
    cameraState: CameraState = rememberCameraState(),
    viewState: FilamentViewState = rememberFilamentViewState(),
    postProcessing: PostProcessing = PostProcessing(),
    frustumCullingEnabled: Boolean = true,
    shadows: Shadows = Shadows.Pcf,
    screenSpaceRefractionEnabled: Boolean = false,
    stencilBufferEnabled: Boolean = false,
    transparent: Boolean = false,
    renderingEnabled: Boolean = true,
) {
    val engine = scene.engine
    val filamentScene = scene.scene

    val renderer =
        rememberOwned(engine, create = { engine.createRenderer() }, dispose = { engine.destroy(it) })
    // Keyed on the scene as well as the engine, so swapping the scene destroys this view and
    // builds a fresh one.
    val view =
        rememberOwned(
            engine,
            dependencies = listOf(filamentScene),
            create = { engine.createView() },
            dispose = { engine.destroy(it) },
        )
    // The camera lives on its own entity, so disposal removes the camera component first and then
    // frees the entity itself.
    val camera =
        rememberOwned(
            engine,
            create = { engine.createCamera(engine.entityManager.create()) },
            dispose = {
                engine.destroyCameraComponent(it.entity)
                engine.entityManager.destroy(it.entity)
            },
        )

    // Root-view wiring: content scene, camera, culling, shadow technique, refraction, transparency.
    DisposableEffect(
        view,
        filamentScene,
        camera,
        frustumCullingEnabled,
        shadows,
        screenSpaceRefractionEnabled,
        stencilBufferEnabled,
        transparent,
    ) {
        view.scene = filamentScene
        view.camera = camera
        view.frustumCullingEnabled = frustumCullingEnabled

        shadows.applyTo(view)
        view.screenSpaceRefractionEnabled = screenSpaceRefractionEnabled
        view.stencilBufferEnabled = stencilBufferEnabled
        view.blendMode = if (transparent) BlendMode.TRANSLUCENT else BlendMode.OPAQUE

        // Nothing to undo here: each run overwrites every setting it touches.
        onDispose {}
    }

    // Clear color for the render target.
    DisposableEffect(renderer, transparent) {
        renderer.setClearOptions(
            Renderer.ClearOptions().apply {
                // Clears only when transparent, and then to fully transparent black so the content
                // behind the surface shows through.
                this.clearColor = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
                this.clear = transparent
            },
        )

        onDispose {}
    }

    // Post-processing; a color grading created for it is destroyed on dispose.
    DisposableEffect(view, postProcessing, engine) {
        // The old effect's dispose runs before this one when postProcessing changes, so any
        // previous color grading is destroyed first.
        val colorGrading = postProcessing.applyTo(view, engine)
        onDispose {
            colorGrading?.let { engine.destroy(it) }
        }
    }

    // Hand the view and renderer to the view state while they are alive.
    DisposableEffect(viewState, view, renderer) {
        viewState.attach(view, renderer)
        onDispose {
            // On a view or renderer change, detach runs before the new pair is attached.
            viewState.detach()
        }
    }

    DisposableEffect(cameraState, camera) {
        cameraState.attach(camera)
        onDispose {
            cameraState.detach(camera)
        }
    }

    // The snapshot is taken during composition and applied after each successful recomposition,
    // with the last aspect the surface reported.
    val snapshot = cameraState.snapshot()
    SideEffect { snapshot.applyTo(camera, cameraState.aspect) }

    // Hand the surface a per-aspect applier so it can rebuild the projection when the aspect
    // ratio changes.
    val onResize = remember(camera, cameraState) {
        { aspect: Double ->
            cameraState.aspect = aspect
            // The aspect is stored first so the next recomposition applies the same value, and it
            // is applied now without waiting for one.
            cameraState.snapshot().applyTo(camera, aspect)
        }
    }

    FilamentSurface(
        modifier = modifier,
        engine = engine,
        renderer = renderer,
        view = view,
        transparent = transparent,
        renderingEnabled = renderingEnabled,
        onResize = onResize,
    )
}
