package io.github.drametor.filament.compose.internal.target

/**
 * Swap-chain config flag that marks the swap chain as readable.
 */
private const val SWAP_CHAIN_CONFIG_READABLE = 2L

/**
 * How many frames may be in flight at once.
 */
private const val MAX_IN_FLIGHT = 2
