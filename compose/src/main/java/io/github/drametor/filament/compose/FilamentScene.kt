/*
 * Ties a Filament scene's life to the composition and hands its engine and scene to nested content
 * through two composition locals. rememberFilamentScene creates the scene through rememberOwned
 * and wraps it with its engine in a FilamentScene, which is also the content's receiver. It then
 * composes the content with both locals provided. Content that finds a local null calls
 * noFilamentEngine or noFilamentScene, which throw.
 */
package io.github.drametor.filament.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import io.github.drametor.filament.Engine
import io.github.drametor.filament.Scene
import io.github.drametor.filament.compose.internal.rememberOwned

/** Receiver of a scene's content, such as `GltfInstance`. */
public interface FilamentSceneScope

/** A [scene] on [engine], as made by [rememberFilamentScene] and shown by [FilamentView]. */
@Stable
public class FilamentScene(public val engine: Engine, public val scene: Scene) : FilamentSceneScope

/** The engine of the scene whose content is being composed; null outside such content. */
public val LocalFilamentEngine: ProvidableCompositionLocal<Engine?> = staticCompositionLocalOf { null }

/** The scene whose content is being composed; null outside such content. */
public val LocalFilamentScene: ProvidableCompositionLocal<Scene?> = staticCompositionLocalOf { null }

/**
 * Returns Nothing, so `LocalFilamentEngine.current ?: noFilamentEngine()` yields a non-null engine
 * or throws an IllegalStateException with this message.
 */
internal fun noFilamentEngine(): Nothing =
    error("No Filament engine here: compose scene content inside rememberFilamentScene")

internal fun noFilamentScene(): Nothing =
    error("No Filament scene here: compose scene content inside rememberFilamentScene")

/**
 * Makes a scene on [engine], destroyed when this leaves the composition, and composes its
 * [content] with the engine and scene provided.
 */
@Composable
public fun rememberFilamentScene(
    engine: Engine,
    content: @Composable FilamentSceneScope.() -> Unit = {},
): FilamentScene {
    // A different engine makes a new scene and destroys the old one on the engine that made it;
    // leaving the composition destroys the scene too.
    val scene = rememberOwned(engine, create = { engine.createScene() }, dispose = { engine.destroy(it) })
    // Keyed on both, so the returned object stays the same across recompositions until the engine
    // or the scene changes.
    val filamentScene = remember(engine, scene) { FilamentScene(engine, scene) }
    // Static locals: a new engine or scene recomposes all the content below, not only the places
    // that read the locals.
    CompositionLocalProvider(LocalFilamentEngine provides engine, LocalFilamentScene provides scene) {
        filamentScene.content()
    }
    return filamentScene
}
