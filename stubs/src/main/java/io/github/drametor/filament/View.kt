// Stand-in for the renderer's view and its options: the view keeps every option it is given, so
// that tests and runs can read it back, and draws nothing. An option with a set-method is a
// @JvmField, since a Kotlin property's own setter would take the same JVM name.
package io.github.drametor.filament

/**
 * Every setter here only stores its argument, and every getter returns that same object, so
 * changes made to an options object after it was set still show when it is read back. In Filament,
 * a set call copies the option values into the engine, and later changes to the Java object take
 * effect only once it is set again.
 */
enum class QualityLevel { LOW, MEDIUM, HIGH, ULTRA }

enum class BlendMode { OPAQUE, TRANSLUCENT }

enum class AntiAliasing { NONE, FXAA }

enum class Dithering { NONE, TEMPORAL }

class View internal constructor() {
    enum class ShadowType { PCF, VSM, DPCF, PCSS }

    /** The part of the render target that the view draws into. */
    data class Viewport(val left: Int, val bottom: Int, val width: Int, val height: Int)

    var scene: Scene? = null
    var camera: Camera? = null
    var renderTarget: RenderTarget? = null
    var viewport = Viewport(0, 0, 0, 0)
    var frustumCullingEnabled = true
    var screenSpaceRefractionEnabled = true
    var stencilBufferEnabled = false
    var blendMode = BlendMode.OPAQUE
    var shadowType = ShadowType.PCF

    @JvmField var postProcessingEnabled = true
    @JvmField var antiAliasing = AntiAliasing.FXAA
    @JvmField var dithering = Dithering.TEMPORAL
    @JvmField var colorGrading: ColorGrading? = null
    @JvmField var bloomOptions = BloomOptions()
    @JvmField var vignetteOptions = VignetteOptions()
    @JvmField var fogOptions = FogOptions()
    @JvmField var ambientOcclusionOptions = AmbientOcclusionOptions()
    @JvmField var multiSampleAntiAliasingOptions = MultiSampleAntiAliasingOptions()
    @JvmField var temporalAntiAliasingOptions = TemporalAntiAliasingOptions()
    @JvmField var screenSpaceReflectionsOptions = ScreenSpaceReflectionsOptions()
    @JvmField var depthOfFieldOptions = DepthOfFieldOptions()
    @JvmField var dynamicResolutionOptions = DynamicResolutionOptions()
    @JvmField var renderQuality = RenderQuality()

    fun setPostProcessingEnabled(enabled: Boolean) { postProcessingEnabled = enabled }
    fun setAntiAliasing(mode: AntiAliasing) { antiAliasing = mode }
    fun setDithering(mode: Dithering) { dithering = mode }
    fun setColorGrading(grading: ColorGrading?) { colorGrading = grading }
    fun getBloomOptions() = bloomOptions
    fun setBloomOptions(options: BloomOptions) { bloomOptions = options }
    fun getVignetteOptions() = vignetteOptions
    fun setVignetteOptions(options: VignetteOptions) { vignetteOptions = options }
    fun getFogOptions() = fogOptions
    fun setFogOptions(options: FogOptions) { fogOptions = options }
    fun getAmbientOcclusionOptions() = ambientOcclusionOptions
    fun setAmbientOcclusionOptions(options: AmbientOcclusionOptions) { ambientOcclusionOptions = options }
    fun getMultiSampleAntiAliasingOptions() = multiSampleAntiAliasingOptions
    fun setMultiSampleAntiAliasingOptions(options: MultiSampleAntiAliasingOptions) { multiSampleAntiAliasingOptions = options }
    fun getTemporalAntiAliasingOptions() = temporalAntiAliasingOptions
    fun setTemporalAntiAliasingOptions(options: TemporalAntiAliasingOptions) { temporalAntiAliasingOptions = options }
    fun getScreenSpaceReflectionsOptions() = screenSpaceReflectionsOptions
    fun setScreenSpaceReflectionsOptions(options: ScreenSpaceReflectionsOptions) { screenSpaceReflectionsOptions = options }
    fun getDepthOfFieldOptions() = depthOfFieldOptions
    fun setDepthOfFieldOptions(options: DepthOfFieldOptions) { depthOfFieldOptions = options }
    fun getDynamicResolutionOptions() = dynamicResolutionOptions
    fun setDynamicResolutionOptions(options: DynamicResolutionOptions) { dynamicResolutionOptions = options }
    fun getRenderQuality() = renderQuality
    fun setRenderQuality(quality: RenderQuality) { renderQuality = quality }

    open class Options {
        @JvmField var enabled = false
        fun setEnabled(value: Boolean) { enabled = value }
    }

    class BloomOptions : Options() {
        @JvmField var strength = 0.1f
        @JvmField var threshold = true
        @JvmField var quality = QualityLevel.LOW
        @JvmField var resolution = 384
        @JvmField var levels = 6
        fun setStrength(value: Float) { strength = value }
        fun setThreshold(value: Boolean) { threshold = value }
        fun setQuality(value: QualityLevel) { quality = value }
        fun setResolution(value: Int) { resolution = value }
        fun setLevels(value: Int) { levels = value }
    }

    class VignetteOptions : Options() {
        @JvmField var midPoint = 0.5f
        @JvmField var roundness = 0.5f
        @JvmField var feather = 0.5f
        @JvmField var color = floatArrayOf(0f, 0f, 0f, 1f)
        fun setMidPoint(value: Float) { midPoint = value }
        fun setRoundness(value: Float) { roundness = value }
        fun setFeather(value: Float) { feather = value }
        fun setColor(value: FloatArray) { color = value }
    }

    class FogOptions : Options() {
        @JvmField var distance = 0f
        @JvmField var density = 0.1f
        @JvmField var height = 0f
        @JvmField var heightFalloff = 1f
        @JvmField var color = floatArrayOf(1f, 1f, 1f)
        fun setDistance(value: Float) { distance = value }
        fun setDensity(value: Float) { density = value }
        fun setHeight(value: Float) { height = value }
        fun setHeightFalloff(value: Float) { heightFalloff = value }
        fun setColor(value: FloatArray) { color = value }
    }

    class AmbientOcclusionOptions : Options() {
        @JvmField var radius = 0.3f
        @JvmField var bias = 0.0005f
        @JvmField var intensity = 1f
        @JvmField var quality = QualityLevel.LOW
        fun setRadius(value: Float) { radius = value }
        fun setBias(value: Float) { bias = value }
        fun setIntensity(value: Float) { intensity = value }
        fun setQuality(value: QualityLevel) { quality = value }
    }

    class MultiSampleAntiAliasingOptions : Options() {
        @JvmField var sampleCount = 4
        fun setSampleCount(value: Int) { sampleCount = value }
    }

    /**
     * This stub carries only enabled, while Filament's TemporalAntiAliasingOptions also has tuning
     * fields such as filterWidth and feedback.
     */
    class TemporalAntiAliasingOptions : Options()

    class ScreenSpaceReflectionsOptions : Options() {
        @JvmField var thickness = 0.1f
        @JvmField var bias = 0.01f
        @JvmField var maxDistance = 3f
        fun setThickness(value: Float) { thickness = value }
        fun setBias(value: Float) { bias = value }
        fun setMaxDistance(value: Float) { maxDistance = value }
    }

    class DepthOfFieldOptions : Options() {
        enum class Filter { NONE, MEDIAN }

        @JvmField var cocScale = 1f
        @JvmField var maxApertureDiameter = 0.01f
        @JvmField var filter = Filter.MEDIAN
        @JvmField var nativeResolution = false
        fun setCocScale(value: Float) { cocScale = value }
        fun setMaxApertureDiameter(value: Float) { maxApertureDiameter = value }
        fun setFilter(value: Filter) { filter = value }
        fun setNativeResolution(value: Boolean) { nativeResolution = value }
    }

    class DynamicResolutionOptions : Options() {
        @JvmField var minScale = floatArrayOf(0.5f, 0.5f)
        @JvmField var maxScale = floatArrayOf(1f, 1f)
        @JvmField var sharpness = 0.9f
        @JvmField var quality = QualityLevel.LOW
        @JvmField var homogeneousScaling = false
        fun setMinScale(value: FloatArray) { minScale = value }
        fun setMaxScale(value: FloatArray) { maxScale = value }
        fun setSharpness(value: Float) { sharpness = value }
        fun setQuality(value: QualityLevel) { quality = value }
        fun setHomogeneousScaling(value: Boolean) { homogeneousScaling = value }
    }

    class RenderQuality {
        @JvmField var hdrColorBuffer = QualityLevel.HIGH
        fun setHdrColorBuffer(value: QualityLevel) { hdrColorBuffer = value }
    }
}
