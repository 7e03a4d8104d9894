package io.github.drametor.filament.filamat

// Loaded with this file's class, so the library is in place before init, the first native call.
private val nativeLibrary = System.loadLibrary("filamat")

/**
 * Initializes the filamat native bridge.
 */
external fun FilaMaterialBuilder_init()

/**
 * Shuts down the filamat native bridge.
 */
external fun FilaMaterialBuilder_shutdown()
