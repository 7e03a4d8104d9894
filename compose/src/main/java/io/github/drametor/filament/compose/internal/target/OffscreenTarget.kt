package io.github.drametor.filament.compose.internal.target

import io.github.drametor.filament.Renderer
import io.github.drametor.filament.View
import org.jetbrains.skia.Image

/**
 * An off-screen render target that hands Compose an [Image] of the rendered frame.
 */
interface OffscreenTarget : AutoCloseable {
    /**
     * True when [renderFrame] returns rows bottom-up (GL convention).
     */
    val bottomUp: Boolean get() = false

    /** Renders [view] at [frameTimeNanos] with [renderer], returning the latest [Image], or `null`. */
    fun renderFrame(
        renderer: Renderer,
        view: View,
        frameTimeNanos: Long,
    ): Image?
}
