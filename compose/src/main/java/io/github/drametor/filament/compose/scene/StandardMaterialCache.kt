package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Stable

import io.github.drametor.filament.Engine
import io.github.drametor.filament.Material
import io.github.drametor.filament.compose.internal.Owned

/**
 * Builds each [StandardMaterial] at most once and reuses it. Every material is owned by the cache
 * and destroyed by [dispose].
 */
@Stable
public class StandardMaterialCache(public val engine: Engine) {
  private val cache = HashMap<StandardMaterial, Owned<Material>>()

  /** The (lazily built) material for [type]. */
  public operator fun get(type: StandardMaterial): Material =
    cache.getOrPut(type) { type.build(engine).let { Owned(it, listOf(engine)) { m -> engine.destroy(m) } } }.value

  /** Destroys every material built by this cache. */
  public fun dispose() {
    // Materials are destroyed through the same engine that built them.
    cache.values.forEach { it.release() }
    // Clearing makes a later get rebuild the material instead of returning a destroyed one.
    cache.clear()
  }
}
