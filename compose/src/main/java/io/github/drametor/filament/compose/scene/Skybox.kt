package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import io.github.drametor.filament.Engine
import io.github.drametor.filament.Scene
import io.github.drametor.filament.Skybox

/**
 * Remembers a [SkyboxState] created from the given initial skybox configuration.
 */
@Composable
public fun rememberSkyboxState(
  initialSource: SkyboxSource? = null,
  initialShowSun: Boolean = false,
  initialIntensity: Float = 1.0f,
  initialPriority: Int = 0,
): SkyboxState = remember {
  SkyboxState(
    source = initialSource,
    showSun = initialShowSun,
    intensity = initialIntensity,
    priority = initialPriority,
  )
}

/**
 * Builds and applies a [Skybox] described by [state] to [scene], replacing whatever skybox was
 * installed before. The skybox is rebuilt whenever [scene] or the state's source, sun flag,
 * intensity or priority changes; the previous one is removed from [scene] and destroyed when it is
 * replaced or when this call leaves the composition. A `null` source clears the scene's skybox.
 */
@Composable
public fun ApplySkybox(state: SkyboxState, engine: Engine, scene: Scene) {
  // These are read during composition rather than inside the effect, so each one becomes an effect
  // key. Changing any of them tears down the old skybox and builds a new one.
  val source = state.source
  val showSun = state.showSun
  val intensity = state.intensity
  val priority = state.priority

  DisposableEffect(scene, source, showSun, intensity, priority) {
    // A null source builds nothing, and the null passed to setSkybox below clears the scene's
    // skybox.
    val skybox = source?.let { src ->
      Skybox.Builder()
        .showSun(showSun)
        .intensity(intensity)
        .priority(priority)
        .apply {
          when (src) {
            is SkyboxSource.Color ->
              color(src.color.r, src.color.g, src.color.b, src.alpha)
            is SkyboxSource.Cubemap ->
              environment(src.texture)
          }
        }
        .build(engine)
    }
    scene.setSkybox(skybox)

    // On a key change, this cleanup runs before the next effect body. The scene is detached first
    // so it never holds a destroyed skybox.
    onDispose {
      // When nothing was built, the scene was already cleared and there is nothing to destroy.
      if (skybox != null) {
        scene.setSkybox(null)
        engine.destroy(skybox)
      }
    }
  }
}
