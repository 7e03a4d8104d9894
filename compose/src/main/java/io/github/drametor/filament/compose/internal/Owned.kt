/*
 * Ties objects made on an engine to the composition. rememberOwned remembers an Owned keyed on the
 * engine and the dependencies. Compose's RememberObserver callbacks then release it when a key
 * changes or the call leaves the composition, and release runs dispose at most once. logWarn sends
 * warnings to a shared java.util.logging logger.
 */
package io.github.drametor.filament.compose.internal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.remember
import io.github.drametor.filament.Engine
import java.util.logging.Logger

/**
 * A [value] whose owner frees it with [dispose], once, on [release]; [keys] are what it was made
 * with, its engine first. Remembered, it is released when it leaves the composition.
 */
internal class Owned<T>(val value: T, val keys: List<Any?>, private val dispose: (T) -> Unit) : RememberObserver {
    /**
     * Keeps dispose from running twice if both callbacks, or a direct release call, reach this
     * object.
     */
    private var released = false

    fun release() {
        if (released) return
        released = true
        dispose(value)
    }

    override fun onRemembered() {}

    /**
     * Runs after a remembered value is dropped, either because the keys changed or because the
     * call left the composition.
     */
    override fun onForgotten() = release()

    /**
     * Runs when a composition is discarded before it is applied, so a value created during that
     * composition is still freed.
     */
    override fun onAbandoned() = release()
}

/**
 * Remembers what [create] makes on [engine] until the engine or a [dependencies] entry changes or
 * this leaves the composition; then [dispose] frees it.
 */
@Composable
internal fun <T> rememberOwned(
    engine: Engine,
    dependencies: List<Any?> = emptyList(),
    create: () -> T,
    dispose: (T) -> Unit,
): T {
    // The engine comes first, so a change of engine alone counts as a change. List equality
    // compares entries, so an equal new list keeps the old value.
    val keys = listOf(engine) + dependencies
    return remember(keys) { Owned(create(), keys, dispose) }.value
}

internal fun logWarn(message: String) {
    Logger.getLogger("io.github.drametor.filament.compose").warning(message)
}
