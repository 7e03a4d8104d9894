package io.github.drametor.filament.filamat

/**
 * Initializes the filamat native bridge.
 */
external fun FilaMaterialBuilder_init()

/**
 * Shuts down the filamat native bridge.
 */
external fun FilaMaterialBuilder_shutdown()
