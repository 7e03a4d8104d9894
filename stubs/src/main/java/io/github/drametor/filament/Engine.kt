// Stand-in for the renderer's engine and its managers: it keeps what it makes and what it is
// given, so that tests and runs can read it back, and draws nothing.
package io.github.drametor.filament

/** Makes and destroys the renderer's objects; [alive] holds those not destroyed yet. */
class Engine private constructor() {
    private val things = HashSet<Any>()
    private var flushes = 0L

    /** Stands for a GPU that has not finished its work: no fence signals while it is set. */
    @JvmField var gpuStalled = false

    val entityManager = EntityManager()
    val transformManager = TransformManager()
    val renderableManager = RenderableManager()

    val alive: Set<Any> get() = things

    internal fun <T : Any> made(thing: T): T = thing.also { things += it }

    fun createRenderer() = made(Renderer())

    fun createView() = made(View())

    fun createScene() = made(Scene())

    fun createCamera(entity: Int) = made(Camera(entity))

    fun createFence() = made(Fence(this, flushes))

    fun destroyCameraComponent(entity: Int) {
        things.removeIf { it is Camera && it.entity == entity }
    }

    fun destroy(thing: Any) {
        check(things.remove(thing)) { "$thing was not made by this engine or is destroyed" }
    }

    fun flush() {
        flushes++
    }

    internal fun flushedSince(mark: Long) = flushes > mark

    /** Destroys the engine and all that it still holds. */
    fun destroy() {
        things.clear()
    }

    companion object {
        fun create() = Engine()
    }
}

class EntityManager internal constructor() {
    private var last = 0
    private val alive = HashSet<Int>()

    fun create(): Int = (++last).also { alive += it }

    fun destroy(entity: Int) {
        alive -= entity
    }

    fun isAlive(entity: Int) = entity in alive
}

/** Transform components; an entity's instance is the entity itself, 0 means none. */
class TransformManager internal constructor() {
    private val transforms = HashMap<Int, FloatArray>()
    private val parents = HashMap<Int, Int>()

    fun create(entity: Int) {
        transforms[entity] = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
    }

    fun destroy(entity: Int) {
        transforms -= entity
        parents -= entity
    }

    fun hasComponent(entity: Int) = entity in transforms

    /**
     * This stub hands back the entity itself, unlike Filament, where getInstance returns an
     * instance index held by the manager.
     */
    fun getInstance(entity: Int) = if (hasComponent(entity)) entity else 0

    fun setTransform(instance: Int, matrix: FloatArray) {
        transforms[instance] = matrix.copyOf()
    }

    fun getTransform(instance: Int): FloatArray = transforms.getValue(instance).copyOf()

    fun setParent(instance: Int, parent: Int) {
        parents[instance] = parent
    }

    fun getParent(instance: Int): Int = parents[instance] ?: 0
}

/** An axis-aligned box given by its center and half extent. */
class Box(@JvmField val center: FloatArray, @JvmField val halfExtent: FloatArray)

/** Renderable components, made by the glTF loader; an entity's instance is the entity itself. */
class RenderableManager internal constructor() {
    /** What one renderable was given. */
    class Renderable internal constructor(var box: Box, val morphTargetCount: Int) {
        var morphWeights = FloatArray(morphTargetCount)
        var castShadows = false
        var receiveShadows = true
        val materials = HashMap<Int, MaterialInstance>()
    }

    private val renderables = HashMap<Int, Renderable>()

    internal fun create(entity: Int, box: Box, morphTargetCount: Int) {
        renderables[entity] = Renderable(box, morphTargetCount)
    }

    fun hasComponent(entity: Int) = entity in renderables

    fun getInstance(entity: Int) = if (hasComponent(entity)) entity else 0

    fun renderable(instance: Int): Renderable = renderables.getValue(instance)

    fun getAxisAlignedBoundingBox(instance: Int): Box = renderable(instance).box

    fun setAxisAlignedBoundingBox(instance: Int, box: Box) {
        renderable(instance).box = box
    }

    fun getMorphTargetCount(instance: Int) = renderable(instance).morphTargetCount

    fun setMorphWeights(instance: Int, weights: FloatArray, offset: Int) {
        weights.copyInto(renderable(instance).morphWeights, offset)
    }

    fun setMaterialInstanceAt(instance: Int, primitiveIndex: Int, materialInstance: MaterialInstance) {
        renderable(instance).materials[primitiveIndex] = materialInstance
    }

    fun setCastShadows(instance: Int, enabled: Boolean) {
        renderable(instance).castShadows = enabled
    }

    fun setReceiveShadows(instance: Int, enabled: Boolean) {
        renderable(instance).receiveShadows = enabled
    }
}

/** Signals once the commands before it have run: after a flush, unless the GPU is stalled. */
class Fence internal constructor(private val engine: Engine, private val flushMark: Long) {
    enum class Mode { FLUSH, DONT_FLUSH }

    enum class FenceStatus { CONDITION_SATISFIED, TIMEOUT_EXPIRED }

    /**
     * The timeout is ignored and the call never blocks: it answers at once from the flush count,
     * whereas Filament's Fence.wait waits up to timeoutNanos for the GPU.
     */
    fun wait(mode: Mode, timeoutNanos: Long): FenceStatus {
        if (mode == Mode.FLUSH) engine.flush()
        val signalled = !engine.gpuStalled && engine.flushedSince(flushMark)
        return if (signalled) FenceStatus.CONDITION_SATISFIED else FenceStatus.TIMEOUT_EXPIRED
    }
}

/** A camera component; keeps its projection and placement. */
class Camera internal constructor(val entity: Int) {
    enum class Fov { VERTICAL, HORIZONTAL }

    var projection = doubleArrayOf()
        private set
    var lookAt = doubleArrayOf()
        private set

    /** [projection] holds fov in degrees, aspect, near and far. */
    fun setProjection(fovInDegrees: Double, aspect: Double, near: Double, far: Double, direction: Fov) {
        // The direction argument is dropped, unlike Filament, where it decides whether the field
        // of view is vertical or horizontal.
        projection = doubleArrayOf(fovInDegrees, aspect, near, far)
    }

    fun lookAt(
        eyeX: Double, eyeY: Double, eyeZ: Double,
        centerX: Double, centerY: Double, centerZ: Double,
        upX: Double, upY: Double, upZ: Double,
    ) {
        lookAt = doubleArrayOf(eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ)
    }
}
