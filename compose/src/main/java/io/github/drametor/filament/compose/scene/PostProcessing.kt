/*
 * Turns the scene's PostProcessing settings into Filament View options and a ColorGrading object.
 * Each effect group follows the same pattern: read the options from the view, set enabled from
 * whether the group is non-null, copy its fields only when it is present, and write the options
 * back. The ToneMapping mapping feeds only the color-grading step at the end. applyTo returns the
 * grading it builds and does not release it here.
 */
package io.github.drametor.filament.compose.scene

import io.github.drametor.filament.ColorGrading
import io.github.drametor.filament.Engine
import io.github.drametor.filament.QualityLevel
import io.github.drametor.filament.ToneMapper
import io.github.drametor.filament.View

/**
 * Creates a new ToneMapper on every call, and the caller owns it. Agx and Generic pass their own
 * parameters through; the other cases take none.
 */
internal fun ToneMapping.toToneMapper(): ToneMapper = when (this) {
    ToneMapping.ACES -> ToneMapper.ACES()
    ToneMapping.ACESLegacy -> ToneMapper.ACESLegacy()
    ToneMapping.Filmic -> ToneMapper.Filmic()
    ToneMapping.PBRNeutral -> ToneMapper.PBRNeutralToneMapper()
    ToneMapping.GT7 -> ToneMapper.GT7ToneMapper()
    ToneMapping.Linear -> ToneMapper.Linear()
    ToneMapping.DisplayRange -> ToneMapper.DisplayRange()
    is ToneMapping.Agx -> ToneMapper.Agx(look)
    is ToneMapping.Generic -> ToneMapper.Generic(
        contrast,
        midGrayIn,
        midGrayOut,
        hdrMax,
    )
}

/**
 * Call again whenever the settings change. When a group is null, its stale field values stay in
 * the options object, but only its enabled flag is turned off. Returns the new grading, or null
 * when colorGrade is absent.
 */
internal fun PostProcessing.applyTo(view: View, engine: Engine): ColorGrading? {
    view.setPostProcessingEnabled(enabled)

    // Bloom
    val bloomOpts = view.getBloomOptions()
    // A null bloom disables bloom without resetting strength, levels and the other fields.
    bloomOpts.setEnabled(bloom != null)
    if (bloom != null) {
        bloomOpts.setStrength(bloom.strength)
        bloomOpts.setThreshold(bloom.thresholdEnabled)
        bloomOpts.setQuality(bloom.quality)
        bloomOpts.setResolution(bloom.resolution)
        bloomOpts.setLevels(bloom.levels)
    }
    view.setBloomOptions(bloomOpts)

    // Vignette
    val vignetteOpts = view.getVignetteOptions()
    vignetteOpts.setEnabled(vignette != null)
    if (vignette != null) {
        vignetteOpts.setMidPoint(vignette.midPoint)
        vignetteOpts.setRoundness(vignette.roundness)
        vignetteOpts.setFeather(vignette.feather)
        // The vignette colour gets alpha 1, while the fog colour further down passes RGB only.
        vignetteOpts.setColor(floatArrayOf(vignette.color.r, vignette.color.g, vignette.color.b, 1f))
    }
    view.setVignetteOptions(vignetteOpts)

    // Fog
    val fogOpts = view.getFogOptions()
    fogOpts.setEnabled(fog != null)
    if (fog != null) {
        fogOpts.setDistance(fog.distance)
        fogOpts.setDensity(fog.density)
        fogOpts.setHeight(fog.height)
        fogOpts.setHeightFalloff(fog.heightFalloff)
        fogOpts.setColor(floatArrayOf(fog.color.r, fog.color.g, fog.color.b))
    }
    view.setFogOptions(fogOpts)

    // Ambient Occlusion
    val aoOpts = view.getAmbientOcclusionOptions()
    aoOpts.setEnabled(ambientOcclusion != null)
    if (ambientOcclusion != null) {
        aoOpts.setRadius(ambientOcclusion.radius)
        aoOpts.setBias(ambientOcclusion.bias)
        aoOpts.setIntensity(ambientOcclusion.intensity)
        aoOpts.setQuality(ambientOcclusion.quality)
    }
    view.setAmbientOcclusionOptions(aoOpts)

    // Anti-Aliasing
    val msaaOpts = view.getMultiSampleAntiAliasingOptions()
    // MSAA is on only when antiAliasing exists and msaaEnabled is true. The sample count is still
    // copied when MSAA is off.
    msaaOpts.setEnabled(antiAliasing?.msaaEnabled ?: false)
    if (antiAliasing != null) {
        msaaOpts.setSampleCount(antiAliasing.msaaSampleCount)
    }
    view.setMultiSampleAntiAliasingOptions(msaaOpts)
    // FXAA is the default. Only an explicit fxaaEnabled of false selects NONE, so a null
    // antiAliasing still gives FXAA.
    view.setAntiAliasing(
        if (antiAliasing?.fxaaEnabled == false) io.github.drametor.filament.AntiAliasing.NONE
        else io.github.drametor.filament.AntiAliasing.FXAA
    )

    val taaOpts = view.getTemporalAntiAliasingOptions()
    // TAA is on only when antiAliasing exists and taaEnabled is true. No other TAA option is
    // changed.
    taaOpts.setEnabled(antiAliasing?.taaEnabled ?: false)
    view.setTemporalAntiAliasingOptions(taaOpts)

    // Screen Space Reflections
    val ssrOpts = view.getScreenSpaceReflectionsOptions()
    ssrOpts.setEnabled(screenSpaceReflections != null)
    if (screenSpaceReflections != null) {
        ssrOpts.setThickness(screenSpaceReflections.thickness)
        ssrOpts.setBias(screenSpaceReflections.bias)
        ssrOpts.setMaxDistance(screenSpaceReflections.maxDistance)
    }
    view.setScreenSpaceReflectionsOptions(ssrOpts)

    // Depth of Field
    val dofOpts = view.getDepthOfFieldOptions()
    dofOpts.setEnabled(depthOfField != null)
    if (depthOfField != null) {
        dofOpts.setCocScale(depthOfField.cocScale)
        dofOpts.setMaxApertureDiameter(depthOfField.maxApertureDiameter)
        dofOpts.setFilter(depthOfField.filter)
        dofOpts.setNativeResolution(depthOfField.nativeResolution)
    }
    view.setDepthOfFieldOptions(dofOpts)

    // Dynamic Resolution
    val drOpts = view.getDynamicResolutionOptions()
    drOpts.setEnabled(dynamicResolution != null)
    if (dynamicResolution != null) {
        // One value fills both axes, so a minScale of 0.5 becomes {0.5, 0.5}.
        drOpts.setMinScale(floatArrayOf(dynamicResolution.minScale, dynamicResolution.minScale))
        drOpts.setMaxScale(floatArrayOf(dynamicResolution.maxScale, dynamicResolution.maxScale))
        drOpts.setSharpness(dynamicResolution.sharpness)
        drOpts.setQuality(dynamicResolution.quality)
        drOpts.setHomogeneousScaling(dynamicResolution.homogeneousScaling)
    }
    view.setDynamicResolutionOptions(drOpts)

    // Dithering
    view.setDithering(dithering?.mode ?: io.github.drametor.filament.Dithering.TEMPORAL)

    // Render Quality
    val rqOpts = view.getRenderQuality()
    // A null renderQuality falls back to HIGH, the same default RenderQuality uses.
    rqOpts.setHdrColorBuffer(renderQuality?.hdrColorBuffer ?: QualityLevel.HIGH)
    @Suppress("DEPRECATION")
    view.setRenderQuality(rqOpts)

    // Color Grading — the ToneMapper is closed by .use{} once Builder.build() has run.
    val cg = colorGrade
    if (cg != null) {
        // The engine is needed to build the grading. use closes the tone mapper after build,
        // whether build succeeds or throws.
        val grading = cg.toneMapping.toToneMapper().use { toneMapper ->
            ColorGrading.Builder()
                .exposure(cg.exposure)
                .contrast(cg.contrast)
                .vibrance(cg.vibrance)
                .saturation(cg.saturation)
                .whiteBalance(cg.whiteBalanceTemperature, cg.whiteBalanceTint)
                .toneMapper(toneMapper)
                .build(engine)
        }
        view.setColorGrading(grading)
        return grading
    } else {
        // Passing null detaches any grading set earlier, so removing colorGrade takes effect on
        // the view.
        view.setColorGrading(null)
        return null
    }
}
