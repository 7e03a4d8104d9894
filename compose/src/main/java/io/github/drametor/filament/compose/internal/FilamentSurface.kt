/*
 * Sizes GPU targets to the laid-out surface and passes them to NucleusTextureSurface, which draws
 * the view into them. The size state starts at zero, so no targets exist until the first measure.
 * Each size report updates that state, sets the viewport and reports the aspect ratio. The new
 * size then yields a new target list, and the disposable effect destroys the list it replaces.
 */
package io.github.drametor.filament.compose.internal

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import io.github.drametor.filament.Engine
import io.github.drametor.filament.Renderer
import io.github.drametor.filament.View
import io.github.drametor.filament.compose.internal.target.createGpuTargets
import io.github.drametor.filament.compose.internal.target.sharingKind

/**
 * Renders [view] at the size this takes: the viewport follows the size, [onResize] gets its
 * aspect ratio, and targets of that size are made anew and freed on each change.
 */
@Composable
internal fun FilamentSurface(
    modifier: Modifier,
    engine: Engine,
    renderer: Renderer,
    view: View,
    transparent: Boolean,
    renderingEnabled: Boolean,
    onResize: (Double) -> Unit,
) {
    var size by remember { mutableStateOf(IntSize.Zero) }
    // A zero width or height, as before the first measure, gives an empty list instead of
    // zero-sized textures.
    val targets = remember(engine, size) {
        if (size.width > 0 && size.height > 0) createGpuTargets(engine, size.width, size.height) else emptyList()
    }
    // Keyed on the list: a new size or engine frees the old targets in onDispose, and leaving the
    // composition frees the last ones.
    DisposableEffect(targets) {
        onDispose { targets.forEach { it.destroy() } }
    }

    // An opaque surface hides what is behind it even before the first frame shows.
    val background = if (transparent) Modifier else Modifier.background(Color.Black)
    NucleusTextureSurface(
        modifier = modifier.then(background).onSizeChanged {
            // Writing the size recomposes this call, and the remember above then makes targets of
            // the new size; the viewport always covers the whole surface.
            size = it
            view.viewport = View.Viewport(0, 0, it.width, it.height)
            // A zero height is skipped so there is no division by zero; e.g. 200×100 reports 2.0.
            if (it.height > 0) onResize(it.width.toDouble() / it.height)
        },
        engine = engine,
        renderer = renderer,
        view = view,
        targets = targets,
        renderingEnabled = renderingEnabled,
        kind = sharingKind,
        textureModifier = Modifier,
    )
}
