package io.github.drametor.filament.compose.internal.target

private const val ISSUES_URL = "https://tracker.example/project/issues/new"

/**
 * Throws [GpuFrameSharingUnavailable] with [reason].
 */
internal fun unavailable(reason: String): Nothing =
    throw GpuFrameSharingUnavailable(reason)
