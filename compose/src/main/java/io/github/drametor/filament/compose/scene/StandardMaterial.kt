package io.github.drametor.filament.compose.scene

import io.github.drametor.filament.Engine
import io.github.drametor.filament.Material

/**
 * The standard material archetypes bundled with the library.
 *
 * A cached material for an entry can be obtained via [StandardMaterialCache].
 */
public enum class StandardMaterial {
  Lit,

  Unlit,

  Textured,

  Emissive,

  Transparent;

  internal fun payload(): ByteArray = when (this) {
    Lit -> EmbeddedMaterials.standardLit
    Unlit -> EmbeddedMaterials.standardUnlit
    Textured -> EmbeddedMaterials.standardTextured
    Emissive -> EmbeddedMaterials.standardEmissive
    Transparent -> EmbeddedMaterials.standardTransparent
  }

  /**
   * Each call builds a new Material. If the build returns null, this throws IllegalStateException
   * naming the entry.
   */
  internal fun build(engine: Engine): Material =
    checkNotNull(Material.Builder().payload(payload()).build(engine)) {
      "Bundled $name material failed to build"
    }
}
