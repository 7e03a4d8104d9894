// Stand-in for the renderer's renderer, scene and resources: each keeps what it is given, so that
// tests and runs can read it back, and draws nothing.
package io.github.drametor.filament

class Renderer internal constructor() {
    class ClearOptions {
        var clearColor = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
        var clear = false
    }

    @JvmField var clearOptions = ClearOptions()

    /** The render target of each view rendered, in order. */
    val renderedTargets = ArrayList<RenderTarget?>()

    fun setClearOptions(options: ClearOptions) { clearOptions = options }

    fun renderStandaloneView(view: View) {
        renderedTargets += view.renderTarget
    }
}

class Scene internal constructor() {
    private val added = LinkedHashSet<Int>()

    @JvmField var skybox: Skybox? = null

    val entities: Set<Int> get() = added

    fun setSkybox(skybox: Skybox?) { this.skybox = skybox }

    fun addEntities(entities: IntArray) { added += entities.toList() }

    fun removeEntities(entities: IntArray) { added -= entities.toSet() }
}

class Texture internal constructor(val width: Int, val height: Int) {
    class Builder {
        private var width = 1
        private var height = 1
        fun width(width: Int) = apply { this.width = width }
        fun height(height: Int) = apply { this.height = height }
        fun build(engine: Engine) = engine.made(Texture(width, height))
    }
}

class RenderTarget internal constructor(val color: Texture?) {
    enum class AttachmentPoint { COLOR }

    class Builder {
        private var color: Texture? = null
        /**
         * The attachment point is ignored and the texture always becomes the colour attachment,
         * whereas Filament's builder attaches it at the point given.
         */
        fun texture(attachment: AttachmentPoint, texture: Texture) = apply { color = texture }
        fun build(engine: Engine) = engine.made(RenderTarget(color))
    }
}

/** A color ([color] holds r, g, b, a) or an environment skybox. */
class Skybox internal constructor(
    val color: FloatArray?, val environment: Texture?, val showSun: Boolean, val intensity: Float, val priority: Int,
) {
    class Builder {
        private var color: FloatArray? = null
        private var environment: Texture? = null
        private var showSun = false
        private var intensity = 30_000f
        private var priority = 0
        fun color(r: Float, g: Float, b: Float, a: Float) = apply { color = floatArrayOf(r, g, b, a) }
        fun environment(texture: Texture) = apply { environment = texture }
        fun showSun(show: Boolean) = apply { showSun = show }
        fun intensity(intensity: Float) = apply { this.intensity = intensity }
        fun priority(priority: Int) = apply { this.priority = priority }
        fun build(engine: Engine) = engine.made(Skybox(color, environment, showSun, intensity, priority))
    }
}

/**
 * A material read from a package of the material compiler stand-in: the text package that
 * `stubs/src/main/c/filamat.c` writes, which builds when it holds fragment code.
 */
class Material internal constructor(val name: String) {
    val defaultInstance = MaterialInstance(this)

    class Builder {
        private var payload = ByteArray(0)
        fun payload(bytes: ByteArray) = apply { payload = bytes }

        /** Null when the payload is no package or holds no fragment code. */
        fun build(engine: Engine): Material? {
            val lines = payload.decodeToString().lines()
            if (lines.first() != "FILAMAT 1" || lines.none { it.startsWith("fragment ") }) return null
            val name = lines.firstOrNull { it.startsWith("name ") }?.removePrefix("name ").orEmpty()
            return engine.made(Material(name))
        }
    }
}

/** The values that a renderable draws a material with. */
class MaterialInstance internal constructor(val material: Material)

/** A tone mapping operator; builders read it until it is closed. */
sealed class ToneMapper : AutoCloseable {
    var closed = false
        private set

    override fun close() {
        closed = true
    }

    class ACES : ToneMapper()
    class ACESLegacy : ToneMapper()
    class Filmic : ToneMapper()
    class PBRNeutralToneMapper : ToneMapper()
    class GT7ToneMapper : ToneMapper()
    class Linear : ToneMapper()
    class DisplayRange : ToneMapper()
    class Agx(val look: AgxLook) : ToneMapper() {
        enum class AgxLook { NONE, PUNCHY, GOLDEN }
    }
    class Generic(val contrast: Float, val midGrayIn: Float, val midGrayOut: Float, val hdrMax: Float) : ToneMapper()
}

/** A color grading; [settings] keeps each value the builder was given, by name. */
class ColorGrading internal constructor(val toneMapper: String, val settings: Map<String, Any>) {
    class Builder {
        private val settings = LinkedHashMap<String, Any>()
        private var toneMapper: ToneMapper = ToneMapper.ACESLegacy()
        fun exposure(value: Float) = apply { settings["exposure"] = value }
        fun contrast(value: Float) = apply { settings["contrast"] = value }
        fun vibrance(value: Float) = apply { settings["vibrance"] = value }
        fun saturation(value: Float) = apply { settings["saturation"] = value }
        fun whiteBalance(temperature: Float, tint: Float) = apply { settings["whiteBalance"] = listOf(temperature, tint) }
        fun toneMapper(mapper: ToneMapper) = apply { toneMapper = mapper }
        fun build(engine: Engine): ColorGrading {
            check(!toneMapper.closed) { "the tone mapper is closed" }
            return engine.made(ColorGrading(toneMapper::class.simpleName!!, settings.toMap()))
        }
    }
}
