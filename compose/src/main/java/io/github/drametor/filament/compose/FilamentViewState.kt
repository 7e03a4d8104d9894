/*
 * Carries values between a FilamentView and the code around it, and paces per-frame work.
 * FilamentViewState exposes the view and renderer as snapshot state that attach sets and detach
 * clears, so readers recompose when a view appears or goes away. OnFrame runs a callback on every
 * tick of the composition's frame clock and turns frame times into deltas in seconds.
 */
package io.github.drametor.filament.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import io.github.drametor.filament.Renderer
import io.github.drametor.filament.View

/** Holds the [view] and [renderer] of a [FilamentView] while it is shown; null otherwise. */
@Stable
public class FilamentViewState {
    /**
     * Snapshot state with a private setter: only attach and detach change it, and composables that
     * read it recompose on each change.
     */
    public var view: View? by mutableStateOf(null)
        private set
    public var renderer: Renderer? by mutableStateOf(null)
        private set

    internal fun attach(view: View, renderer: Renderer) {
        this.view = view
        this.renderer = renderer
    }

    internal fun detach() {
        view = null
        renderer = null
    }
}

/** Remembers a [FilamentViewState] for a [FilamentView]. */
@Composable
public fun rememberFilamentViewState(): FilamentViewState = remember { FilamentViewState() }

/** One frame: its time, and the seconds since the frame before (0 for the first). */
public class FrameTime(public val frameTimeNanos: Long, public val deltaSeconds: Float)

/** Calls [onFrame] on every frame while this is in the composition. */
@Composable
public fun OnFrame(onFrame: (FrameTime) -> Unit) {
    /**
     * The loop below starts only once, so it reads the latest onFrame through this state instead
     * of restarting whenever a new lambda is passed.
     */
    val current by rememberUpdatedState(onFrame)
    /**
     * Keyed on Unit, so the loop lives as long as this call; leaving the composition cancels the
     * coroutine, which is the only way out of the while(true).
     */
    LaunchedEffect(Unit) {
        // -1 means no frame yet; e.g. frames at 1_000_000_000 and 1_016_000_000 ns give deltas 0
        // and 0.016 s.
        var last = -1L
        while (true) {
            withFrameNanos { now ->
                current(FrameTime(now, if (last < 0) 0f else (now - last) / 1e9f))
                last = now
            }
        }
    }
}
