package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import io.github.drametor.filament.Engine
import io.github.drametor.filament.compose.FilamentSceneScope
import io.github.drametor.filament.compose.LocalFilamentEngine
import io.github.drametor.filament.compose.LocalFilamentScene
import io.github.drametor.filament.compose.OnFrame
import io.github.drametor.filament.compose.internal.logWarn
import io.github.drametor.filament.compose.internal.transformMatrix
import io.github.drametor.filament.compose.noFilamentEngine
import io.github.drametor.filament.compose.noFilamentScene
import io.github.drametor.filament.gltfio.FilamentInstance

/**
 * Renders an instance of [asset] into the parent scene.
 *
 * An instance composed against an asset that is not ready yet is skipped. When no additional
 * instance can be created, the first such instance takes the asset's primary instance until it
 * leaves composition; once the instance's entities are first added to the scene, [onCreate] is
 * fired.
 *
 * @param asset The loaded glTF asset blueprint.
 * @param onCreate A lambda receiving the scope for one-time per-entity configurations (e.g. material binds).
 * @param onUpdate A lambda receiving the scope for updates after every recomposition.
 */
@Composable
public fun FilamentSceneScope.GltfInstance(
    asset: GltfAsset?,
    position: Position? = Position(0f),
    rotation: Rotation? = Rotation.Identity,
    scale: Scale? = Scale(1f),
    pivot: Position? = Position(0f),
    animationIndex: Int? = null,
    animationTime: Float = 0f,
    animationState: AnimationState? = null,
    morphWeights: FloatArray? = null,
    visible: Boolean = true,
    castShadows: Boolean? = null,
    receiveShadows: Boolean? = null,
    onCreate: GltfInstanceScope.() -> Unit = {},
    onUpdate: GltfInstanceScope.() -> Unit = {},
) {
    if (asset == null) return

    val engine = LocalFilamentEngine.current ?: noFilamentEngine()
    val scene = LocalFilamentScene.current ?: noFilamentScene()
    val parent = LocalParentEntity.current
    // A hidden enclosing group hides this instance even when visible is true.
    val groupVisible = if (visible) LocalGroupVisible.current else false

    val instance = remember(asset) {
        // createInstance returns null when no further instance can be made; the asset's primary
        // instance is then handed out, and the flag keeps a second composable from sharing it
        // while it is held.
        asset.assetLoader.createInstance(asset.filamentAsset) ?: if (!asset.primaryInstanceClaimed) {
            asset.primaryInstanceClaimed = true
            asset.filamentAsset.instance
        } else {
            logWarn("GltfInstance could not create an additional instance for this asset (createInstance failed and the primary instance is already in use) — this GltfInstance renders nothing.")
            null
        }
    } ?: return
    // The primary instance is handed back when this composable leaves, so a later one can claim it.
    DisposableEffect(instance) {
        onDispose { if (instance === asset.filamentAsset.instance) asset.primaryInstanceClaimed = false }
    }

    // The instance is remembered before this check, so it is created once and kept while the asset
    // loads; effects only start once the asset is ready.
    if (!asset.isReady()) return

    // Add the entities while visible; onCreate fires once, right after the first add.
    val createdFired = remember(instance) { booleanArrayOf(false) }
    DisposableEffect(instance, groupVisible) {
        if (groupVisible) {
            // Bounds are repaired before the first add, so the scene never holds entities with
            // non-finite boxes.
            if (!createdFired[0]) boundUnboundedRenderables(instance, engine)
            scene.addEntities(instance.entities)

            if (!createdFired[0]) {
                createdFired[0] = true
                val gltfInstanceScope = GltfInstanceScopeImpl(instance, asset.filamentAsset, engine)
                onCreate.invoke(gltfInstanceScope)
            }
        }
        onDispose {
            // Removes only what the matching setup added, since both read the same captured
            // groupVisible; a failing removal is swallowed instead of escaping dispose.
            if (groupVisible) {
                runCatching { scene.removeEntities(instance.entities) }
            }
        }
    }

    // Transform — re-apply when its params change.
    DisposableEffect(instance, position, rotation, scale, pivot) {
        val tcm = engine.transformManager
        val root = instance.root
        if (tcm.hasComponent(root)) {
            tcm.setTransform(tcm.getInstance(root), transformMatrix(position, rotation, scale, pivot))
        }
        onDispose { }
    }

    // Reparent the instance's root under the enclosing Transformable group when nested.
    DisposableEffect(instance, parent) {
        if (parent != null) {
            val tcm = engine.transformManager
            val root = instance.root
            if (tcm.hasComponent(root)) {
                tcm.setParent(tcm.getInstance(root), tcm.getInstance(parent))
            }
        }
        onDispose { }
    }

    // Static animation — pose at a fixed time, retriggered when the params change.
    DisposableEffect(instance, animationIndex, animationTime, animationState) {
        // A per-frame animationState takes precedence, so the fixed pose applies only without one.
        if (animationState == null && animationIndex != null) {
            val animator = instance.animator
            // An index outside the asset's animations is ignored without a warning.
            if (animationIndex in 0 until animator.animationCount) {
                animator.applyAnimation(animationIndex, animationTime)
                animator.updateBoneMatrices()
            }
        }
        onDispose { }
    }

    // Per-frame animation — advance the state each frame.
    if (animationState != null) {
        OnFrame { frame ->
            animationState.apply(instance.animator, frame.deltaSeconds)
        }
    }

    // Morph weights — pushed only when the values change.
    val lastMorphWeights = remember(instance) { arrayOfNulls<FloatArray>(1) }
    SideEffect {
        // A copy is stored because the caller may change its array in place; passing null later
        // leaves the last pushed weights applied.
        if (morphWeights != null && !morphWeights.contentEquals(lastMorphWeights[0])) {
            lastMorphWeights[0] = morphWeights.copyOf()
            val renderableManager = engine.renderableManager
            for (entity in instance.entities) {
                if (!renderableManager.hasComponent(entity)) continue
                val renderable = renderableManager.getInstance(entity)
                if (renderableManager.getMorphTargetCount(renderable) > 0) {
                    renderableManager.setMorphWeights(renderable, morphWeights, 0)
                }
            }
        }
    }

    // Shadow flags — applied only when set.
    DisposableEffect(instance, castShadows, receiveShadows) {
        // Null means leave the flag untouched; going back to null does not restore earlier values.
        if (castShadows != null || receiveShadows != null) {
            val renderableManager = engine.renderableManager
            for (entity in instance.entities) {
                if (!renderableManager.hasComponent(entity)) continue
                val renderable = renderableManager.getInstance(entity)
                castShadows?.let { renderableManager.setCastShadows(renderable, it) }
                receiveShadows?.let { renderableManager.setReceiveShadows(renderable, it) }
            }
        }
        onDispose { }
    }

    // Update — runs after every recomposition.
    SideEffect {
        val gltfInstanceScope = GltfInstanceScopeImpl(instance, asset.filamentAsset, engine)
        onUpdate.invoke(gltfInstanceScope)
    }
}

// Recomputes the instance's bounding boxes when any of its renderables has a non-finite box.
private fun boundUnboundedRenderables(instance: FilamentInstance, engine: Engine) {
    val rm = engine.renderableManager
    val unbounded = instance.entities.any { entity ->
        rm.hasComponent(entity) &&
            rm.getAxisAlignedBoundingBox(rm.getInstance(entity)).halfExtent.any {
                // Covers both infinite and NaN extents.
                !it.isFinite()
            }
    }
    if (unbounded) instance.recomputeBoundingBoxes()
}
