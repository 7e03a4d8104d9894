/*
 * Wraps a loaded glTF model with the loaders that made it, and drives its animations. load parses
 * the bytes, loads the asset's resources and keeps both loaders, so destroy can free the asset and
 * then its loaders, once. GltfInstanceScope gives instance callbacks the instance, asset and
 * engine. AnimationState advances a time by scaled deltas and poses an animator at that time.
 */
package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Stable
import io.github.drametor.filament.Engine
import io.github.drametor.filament.gltfio.Animator
import io.github.drametor.filament.gltfio.AssetLoader
import io.github.drametor.filament.gltfio.FilamentAsset
import io.github.drametor.filament.gltfio.FilamentInstance
import io.github.drametor.filament.gltfio.ResourceLoader

/** A loaded glTF model that [GltfInstance]s show; [destroy] frees it. */
@Stable
public class GltfAsset private constructor(
    internal val assetLoader: AssetLoader,
    private val resourceLoader: ResourceLoader,
    public val filamentAsset: FilamentAsset,
) {
    /** Set while a [GltfInstance] holds the asset's own instance. */
    internal var primaryInstanceClaimed = false

    private var destroyed = false

    /** True from loading until [destroy]. */
    public fun isReady(): Boolean = !destroyed

    /** Frees the asset's entities and its loaders. */
    public fun destroy() {
        // A second call returns here, so the asset and loaders are never destroyed twice.
        if (destroyed) return
        destroyed = true
        // The asset is freed first, through the loader that created it, and then the resource
        // loader and the asset loader.
        assetLoader.destroyAsset(filamentAsset)
        resourceLoader.destroy()
        assetLoader.destroy()
    }

    public companion object {
        /** Loads a `.gltf` or `.glb` file's [bytes] on [engine]; null when they hold no glTF. */
        public fun load(engine: Engine, bytes: ByteArray): GltfAsset? {
            val assetLoader = AssetLoader(engine)
            // When parsing yields no asset, the loader is destroyed before returning null, so a
            // failed load leaves no loader behind.
            val asset = assetLoader.createAsset(bytes) ?: return null.also { assetLoader.destroy() }
            val resourceLoader = ResourceLoader(engine)
            // Runs before the wrapper exists, so load returns only after loadResources has
            // returned.
            resourceLoader.loadResources(asset)
            return GltfAsset(assetLoader, resourceLoader, asset)
        }
    }
}

/** What [GltfInstance]'s onCreate and onUpdate are given. */
public interface GltfInstanceScope {
    public val instance: FilamentInstance
    public val asset: FilamentAsset
    public val engine: Engine
}

/**
 * The only implementation: a plain holder of the three values.
 */
internal class GltfInstanceScopeImpl(
    override val instance: FilamentInstance,
    override val asset: FilamentAsset,
    override val engine: Engine,
) : GltfInstanceScope

/**
 * Plays animation [index] at [speed], looping over its duration or, without [loop], holding its
 * end; [time] is where it stands.
 */
@Stable
public class AnimationState(
    public val index: Int = 0,
    public val speed: Float = 1f,
    public val loop: Boolean = true,
) {
    public var time: Float = 0f
        private set

    /** Advances by [deltaSeconds] and poses [animator]; an index it lacks is ignored. */
    internal fun apply(animator: Animator, deltaSeconds: Float) {
        // An index out of range leaves both time and pose unchanged.
        if (index !in 0 until animator.animationCount) return
        val duration = animator.getAnimationDuration(index)
        val next = time + deltaSeconds * speed
        // Looping wraps with mod, which stays non-negative even for a negative speed; e.g.
        // duration 2, time 1.5 and delta 1 at speed 1 give 2.5 mod 2 = 0.5. Otherwise time clamps
        // to [0, duration], and a zero duration always gives 0.
        time = if (loop && duration > 0f) next.mod(duration) else next.coerceIn(0f, duration)
        animator.applyAnimation(index, time)
        // Bone matrices are updated after posing, so skins follow the animation just applied.
        animator.updateBoneMatrices()
    }
}
