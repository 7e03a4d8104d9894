/*
 * Holds what a skybox shows as snapshot state: a source, whether the sun shows, an intensity and a
 * priority. Each of these is observable, so a change reaches whatever reads it. SkyboxSource is
 * either a flat color with alpha or a cubemap texture.
 */
package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.drametor.filament.Texture

/** What [ApplySkybox] shows; each change rebuilds the skybox. */
@Stable
public class SkyboxState(source: SkyboxSource?, showSun: Boolean, intensity: Float, priority: Int) {
  /**
   * Four separate states, so writing one field invalidates only the readers of that field.
   */
  public var source: SkyboxSource? by mutableStateOf(source)
  public var showSun: Boolean by mutableStateOf(showSun)
  public var intensity: Float by mutableStateOf(intensity)
  public var priority: Int by mutableStateOf(priority)
}

/** The content of a skybox. */
@Immutable
public sealed interface SkyboxSource {
  /** A plain [color] with its [alpha]. */
  public data class Color(val color: RgbColor, val alpha: Float = 1f) : SkyboxSource

  /** An environment cubemap. */
  public data class Cubemap(val texture: Texture) : SkyboxSource
}
