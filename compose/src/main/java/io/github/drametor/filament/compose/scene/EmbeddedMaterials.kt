/*
 * Loads the standard compiled material payloads from the classpath; each one is read on first use
 * and then kept.
 */
package io.github.drametor.filament.compose.scene

/** The compiled payloads of the [StandardMaterial]s, shipped as resources under `materials/`. */
internal object EmbeddedMaterials {
  val standardLit: ByteArray by lazy { load("standard_lit") }
  val standardUnlit: ByteArray by lazy { load("standard_unlit") }
  val standardTextured: ByteArray by lazy { load("standard_textured") }
  val standardEmissive: ByteArray by lazy { load("standard_emissive") }
  val standardTransparent: ByteArray by lazy { load("standard_transparent") }

  /**
   * A missing resource throws IllegalStateException naming the material, and lazy tries again on
   * the next access; `use` closes the stream after reading.
   */
  private fun load(name: String): ByteArray =
    checkNotNull(EmbeddedMaterials::class.java.getResourceAsStream("/materials/$name.filamat")) {
      "Bundled material $name is missing"
    }.use { it.readBytes() }
}
