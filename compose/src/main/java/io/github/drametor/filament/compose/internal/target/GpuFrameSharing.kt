package io.github.drametor.filament.compose.internal.target

import io.github.drametor.filament.Engine
import io.github.drametor.filament.compose.internal.GpuTarget
import io.github.drametor.filament.compose.internal.logWarn

private const val ISSUES_URL = "https://tracker.example/project/issues/new"

/**
 * Throws [GpuFrameSharingUnavailable] with [reason].
 */
internal fun unavailable(reason: String): Nothing =
    throw GpuFrameSharingUnavailable(reason)

/** How frames reach the window here, as the surface stats name it. */
internal val sharingKind = "shared-texture-${DesktopOs.current.name.lowercase()}"

private var warned = false

/**
 * Makes the two targets that frames alternate between, or none where this OS has no way to share
 * GPU frames with the window; that is warned once.
 */
internal fun createGpuTargets(engine: Engine, width: Int, height: Int): List<GpuTarget> = try {
    if (DesktopOs.current == DesktopOs.OTHER) unavailable("No GPU frame sharing on ${System.getProperty("os.name")}")
    List(2) { GpuTarget(engine, width, height) }
} catch (e: GpuFrameSharingUnavailable) {
    if (!warned) logWarn("${e.message}: nothing is rendered. Please report it at $ISSUES_URL")
    warned = true
    emptyList()
}
