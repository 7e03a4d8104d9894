// Stand-in for the renderer's glTF loader (gltfio): it reads the nodes, meshes with their morph
// targets and bounds, and animations with their durations from the glTF JSON (a .gltf file, or the
// JSON chunk of a .glb), one entity per node under a root entity. It loads no textures or
// materials, and posing an animation only records it.
package io.github.drametor.filament.gltfio

import io.github.drametor.filament.Box
import io.github.drametor.filament.Engine
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

class AssetLoader(private val engine: Engine) {
    /** Null when [buffer] holds no glTF. */
    fun createAsset(buffer: ByteArray): FilamentAsset? =
        runCatching { readGltf(buffer) }.getOrNull()?.takeIf { it.first.has("asset") }?.let { (json, bin) -> FilamentAsset(engine, json, bin) }

    /** An asset made by [createAsset] reserves no further instances, so this gives null. */
    fun createInstance(asset: FilamentAsset): FilamentInstance? = null

    fun destroyAsset(asset: FilamentAsset) {
        (asset.entities + asset.root).forEach(engine.entityManager::destroy)
    }

    /**
     * Does nothing here, while the gltfio AssetLoader frees its native loader on destroy.
     */
    fun destroy() {}
}

/** Decodes the buffers that the asset embeds (data URIs, or the binary chunk of a .glb). */
class ResourceLoader(private val engine: Engine) {
    fun loadResources(asset: FilamentAsset) {
        asset.buffers = asset.json.optJSONArray("buffers").objects().map { buffer ->
            val uri = buffer.optString("uri")
            // A buffer whose uri names a separate file is left null, so its positions read as
            // empty. The gltfio ResourceLoader takes such a buffer from the data passed to
            // addResourceData.
            when {
                uri.isEmpty() -> asset.bin
                uri.startsWith("data:") -> Base64.getDecoder().decode(uri.substringAfter(","))
                else -> null
            }
        }
    }

    /**
     * Frees nothing, unlike the gltfio ResourceLoader, which releases its native loader.
     */
    fun destroy() {}
}

class FilamentAsset internal constructor(engine: Engine, internal val json: JSONObject, internal val bin: ByteArray?) {
    internal var buffers: List<ByteArray?> = emptyList()
    private val nodes = json.optJSONArray("nodes").objects()

    val entities = IntArray(nodes.size) { engine.entityManager.create() }
    val root = engine.entityManager.create()
    val instance = FilamentInstance(engine, this)

    init {
        val tcm = engine.transformManager
        (entities + root).forEach(tcm::create)
        val children = nodes.flatMap { it.optJSONArray("children").ints() }.toSet()
        nodes.forEachIndexed { index, node ->
            node.optJSONArray("children").ints().forEach { tcm.setParent(entities[it], entities[index]) }
            if (index !in children) tcm.setParent(entities[index], root)
            val mesh = mesh(node)
            if (mesh != null) {
                val primitives = mesh.getJSONArray("primitives").objects()
                val morphTargets = primitives.first().optJSONArray("targets")?.length() ?: 0
                engine.renderableManager.create(entities[index], bounds(primitives), morphTargets)
            }
        }
    }

    /** The union of the position accessors' min and max; infinite where one has none. */
    private fun bounds(primitives: List<JSONObject>): Box {
        val accessors = primitives.map { position(it) }
        if (accessors.any { !it.has("min") || !it.has("max") }) {
            return Box(FloatArray(3), FloatArray(3) { Float.POSITIVE_INFINITY })
        }
        fun corners(key: String) = accessors.map { accessor -> FloatArray(3) { accessor.getJSONArray(key).getFloat(it) } }
        return box(corners("min"), corners("max"))
    }

    internal fun position(primitive: JSONObject): JSONObject =
        json.getJSONArray("accessors").getJSONObject(primitive.getJSONObject("attributes").getInt("POSITION"))

    private fun mesh(node: JSONObject): JSONObject? =
        node.takeIf { it.has("mesh") }?.let { json.getJSONArray("meshes").getJSONObject(it.getInt("mesh")) }

    internal fun meshOf(entity: Int): JSONObject? = mesh(nodes[entities.indexOf(entity)])

    internal fun durations(): FloatArray = json.optJSONArray("animations").objects().map { animation ->
        val samplers = animation.getJSONArray("samplers").objects()
        samplers.maxOfOrNull { json.getJSONArray("accessors").getJSONObject(it.getInt("input")).getJSONArray("max").getFloat(0) } ?: 0f
    }.toFloatArray()
}

class FilamentInstance internal constructor(private val engine: Engine, private val asset: FilamentAsset) {
    val entities get() = asset.entities
    val root get() = asset.root
    val animator by lazy { Animator(asset.durations()) }

    /** Bounds each renderable by the positions in its loaded buffers. */
    fun recomputeBoundingBoxes() {
        val rm = engine.renderableManager
        for (entity in entities) {
            val mesh = asset.meshOf(entity) ?: continue
            val points = mesh.getJSONArray("primitives").objects().flatMap { positions(asset.position(it)) }
            if (points.isEmpty()) continue
            rm.setAxisAlignedBoundingBox(rm.getInstance(entity), box(points, points))
        }
    }

    private fun positions(accessor: JSONObject): List<FloatArray> {
        val view = asset.json.getJSONArray("bufferViews").getJSONObject(accessor.getInt("bufferView"))
        val data = asset.buffers.getOrNull(view.getInt("buffer")) ?: return emptyList()
        val bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val start = view.optInt("byteOffset") + accessor.optInt("byteOffset")
        val stride = view.optInt("byteStride", 12)
        return List(accessor.getInt("count")) { i -> FloatArray(3) { bytes.getFloat(start + i * stride + it * 4) } }
    }
}

/** Keeps the last pose it was given. */
class Animator internal constructor(private val durations: FloatArray) {
    val animationCount get() = durations.size
    var applied: Pair<Int, Float>? = null
        private set
    var boneUpdates = 0
        private set

    fun getAnimationDuration(index: Int) = durations[index]

    fun applyAnimation(index: Int, time: Float) {
        applied = index to time
    }

    /**
     * Only counts the call, whereas the gltfio Animator computes each skin's bone matrices and
     * hands them to the renderables.
     */
    fun updateBoneMatrices() {
        boneUpdates++
    }
}

/** The box from the least of [lows] to the greatest of [highs], axis by axis. */
private fun box(lows: List<FloatArray>, highs: List<FloatArray>): Box {
    val min = FloatArray(3) { axis -> lows.minOf { it[axis] } }
    val max = FloatArray(3) { axis -> highs.maxOf { it[axis] } }
    return Box(FloatArray(3) { (min[it] + max[it]) / 2 }, FloatArray(3) { (max[it] - min[it]) / 2 })
}

private fun JSONArray?.objects(): List<JSONObject> = this?.let { List(length(), ::getJSONObject) }.orEmpty()

private fun JSONArray?.ints(): List<Int> = this?.let { List(length(), ::getInt) }.orEmpty()

private fun readGltf(bytes: ByteArray): Pair<JSONObject, ByteArray?> {
    val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    if (bytes.size < 12 || data.getInt(0) != 0x46546C67) return JSONObject(bytes.decodeToString()) to null
    var json: JSONObject? = null
    var bin: ByteArray? = null
    var at = 12
    while (at + 8 <= bytes.size) {
        val length = data.getInt(at)
        val chunk = bytes.copyOfRange(at + 8, at + 8 + length)
        when (data.getInt(at + 4)) {
            0x4E4F534A -> json = JSONObject(chunk.decodeToString())
            0x004E4942 -> bin = chunk
        }
        at += 8 + length
    }
    return checkNotNull(json) to bin
}
