package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Immutable
import io.github.drametor.filament.QualityLevel

/**
 * Configures HDR render target quality. Maps directly to Filament's View render quality.
 *
 * @param hdrColorBuffer The quality level of the HDR color buffer.
 */
@Immutable
data class RenderQuality(
    val hdrColorBuffer: QualityLevel = QualityLevel.HIGH,
)
