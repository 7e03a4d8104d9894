package io.github.drametor.filament.compose.internal.target

/**
 * Thrown when a requested GPU frame-sharing target is not supported. Thrown by [unavailable].
 */
internal class GpuFrameSharingUnavailable(message: String) : Exception(message)
