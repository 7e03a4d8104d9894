/*
 * Describes a view's post-processing as immutable values. PostProcessing gathers a master switch
 * and one optional block per effect. Each block holds that effect's settings with defaults, and
 * ToneMapping chooses the operator of a ColorGrade. Every type here is a data class or data
 * object, so two configurations with the same values compare equal.
 */
package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Immutable
import io.github.drametor.filament.QualityLevel
import io.github.drametor.filament.ToneMapper
import io.github.drametor.filament.View

/**
 * Post-processing of a view. Each effect is on when it is given and off when it is null;
 * FXAA and temporal dithering are on unless [antiAliasing] or [dithering] say otherwise.
 */
@Immutable
data class PostProcessing(
    val enabled: Boolean = true,
    val bloom: Bloom? = null,
    val vignette: Vignette? = null,
    val fog: Fog? = null,
    val ambientOcclusion: AmbientOcclusion? = null,
    val antiAliasing: AntiAliasing? = null,
    val screenSpaceReflections: ScreenSpaceReflections? = null,
    val depthOfField: DepthOfField? = null,
    val dynamicResolution: DynamicResolution? = null,
    val dithering: Dithering? = null,
    val renderQuality: RenderQuality? = null,
    val colorGrade: ColorGrade? = null,
)

/** A linear RGB color, each channel from 0 to 1. */
@Immutable
data class RgbColor(val r: Float, val g: Float, val b: Float)

/**
 * Bloom settings; no field is checked on construction, so levels and resolution are kept exactly
 * as given.
 */
@Immutable
data class Bloom(
    val strength: Float = 0.1f,
    val thresholdEnabled: Boolean = true,
    val quality: QualityLevel = QualityLevel.LOW,
    val resolution: Int = 384,
    val levels: Int = 6,
)

/**
 * Vignette settings; the color is linear RGB and defaults to black.
 */
@Immutable
data class Vignette(
    val midPoint: Float = 0.5f,
    val roundness: Float = 0.5f,
    val feather: Float = 0.5f,
    val color: RgbColor = RgbColor(0f, 0f, 0f),
)

/**
 * Fog settings; the color is linear RGB and defaults to white.
 */
@Immutable
data class Fog(
    val distance: Float = 0f,
    val density: Float = 0.1f,
    val height: Float = 0f,
    val heightFalloff: Float = 1f,
    val color: RgbColor = RgbColor(1f, 1f, 1f),
)

/**
 * Ambient occlusion settings; like the other blocks, its presence alone asks for the effect.
 */
@Immutable
data class AmbientOcclusion(
    val radius: Float = 0.3f,
    val bias: Float = 0.0005f,
    val intensity: Float = 1f,
    val quality: QualityLevel = QualityLevel.LOW,
)

/**
 * FXAA stays on while this block is null; giving the block lets fxaaEnabled turn FXAA off and
 * switches MSAA and TAA on or off.
 */
@Immutable
data class AntiAliasing(
    val fxaaEnabled: Boolean = true,
    val msaaEnabled: Boolean = false,
    val msaaSampleCount: Int = 4,
    val taaEnabled: Boolean = false,
)

/**
 * Screen-space reflection settings; no field is range-checked here.
 */
@Immutable
data class ScreenSpaceReflections(
    val thickness: Float = 0.1f,
    val bias: Float = 0.01f,
    val maxDistance: Float = 3f,
)

/**
 * Depth-of-field settings; the filter uses the view's own option type directly.
 */
@Immutable
data class DepthOfField(
    val cocScale: Float = 1f,
    val maxApertureDiameter: Float = 0.01f,
    val filter: View.DepthOfFieldOptions.Filter = View.DepthOfFieldOptions.Filter.MEDIAN,
    val nativeResolution: Boolean = false,
)

/**
 * Dynamic resolution settings; nothing here checks that minScale is at most maxScale.
 */
@Immutable
data class DynamicResolution(
    val minScale: Float = 0.5f,
    val maxScale: Float = 1f,
    val sharpness: Float = 0.9f,
    val quality: QualityLevel = QualityLevel.LOW,
    val homogeneousScaling: Boolean = false,
)

/**
 * Wraps the view's own dithering mode, which keeps it apart from this data class of the same name;
 * the default matches the temporal dithering used when the block is null.
 */
@Immutable
data class Dithering(
    val mode: io.github.drametor.filament.Dithering = io.github.drametor.filament.Dithering.TEMPORAL,
)

/**
 * Color grading settings: the tone mapper plus exposure, contrast, vibrance, saturation and white
 * balance.
 */
@Immutable
data class ColorGrade(
    val toneMapping: ToneMapping = ToneMapping.ACES,
    val exposure: Float = 0f,
    val contrast: Float = 1f,
    val vibrance: Float = 1f,
    val saturation: Float = 1f,
    val whiteBalanceTemperature: Float = 0f,
    val whiteBalanceTint: Float = 0f,
)

/** The tone mapping operator of a [ColorGrade]. */
@Immutable
sealed interface ToneMapping {
    // Operators with no settings are singletons, so comparing two of them compares identity.
    data object ACES : ToneMapping
    data object ACESLegacy : ToneMapping
    data object Filmic : ToneMapping
    data object PBRNeutral : ToneMapping
    data object GT7 : ToneMapping
    data object Linear : ToneMapping
    data object DisplayRange : ToneMapping
    // Agx and Generic carry settings, so two of them are equal only when those settings are equal.
    data class Agx(val look: ToneMapper.Agx.AgxLook = ToneMapper.Agx.AgxLook.NONE) : ToneMapping
    data class Generic(
        val contrast: Float = 1.55f,
        val midGrayIn: Float = 0.18f,
        val midGrayOut: Float = 0.215f,
        val hdrMax: Float = 10f,
    ) : ToneMapping
}
