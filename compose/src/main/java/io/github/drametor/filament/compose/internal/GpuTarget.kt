/*
 * Pairs a Filament render target with a window-side texture source and controller, all for one
 * texture of the given size. Each frame brackets rendering with beforeRender, which fails while
 * the window still holds the source, and afterRender, which hands the source back. destroy frees
 * only the Filament objects.
 */
package io.github.drametor.filament.compose.internal

import dev.nucleusframework.window.tao.TextureSource
import dev.nucleusframework.window.tao.TextureViewController
import io.github.drametor.filament.Engine
import io.github.drametor.filament.RenderTarget
import io.github.drametor.filament.Texture

/**
 * One texture that frames are rendered into and the window shows: [renderTarget] on the
 * renderer's side, [source] and [controller] on the window's.
 */
public class GpuTarget internal constructor(private val engine: Engine, width: Int, height: Int) {
    /**
     * Built with only a width and height; every other texture setting is left at the builder's
     * defaults.
     */
    private val texture = Texture.Builder().width(width).height(height).build(engine)
    public val renderTarget: RenderTarget =
        RenderTarget.Builder().texture(RenderTarget.AttachmentPoint.COLOR, texture).build(engine)
    public val source: TextureSource = TextureSource(width, height)
    public val controller: TextureViewController = TextureViewController()

    /** Takes the texture for a frame; false while the window still reads it. */
    public fun beforeRender(): Boolean = source.tryAcquire()

    /** Gives the texture back once its frame has settled or was dropped. */
    public fun afterRender(): Unit = source.release()

    /** Another target's frame shows now. */
    public fun hidden(): Unit = controller.hide()

    internal fun destroy() {
        // The render target goes first because it uses the texture as its color attachment.
        engine.destroy(renderTarget)
        engine.destroy(texture)
    }
}
