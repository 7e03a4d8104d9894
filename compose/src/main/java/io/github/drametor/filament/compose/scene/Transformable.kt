/*
 * Lets scene content nest under transform groups. Each Transformable makes an entity with a
 * transform component, tied to the composition by rememberOwned. It sets the entity's local matrix
 * from its position, rotation, scale and pivot and parents it to the enclosing group's entity. It
 * then provides its own entity and its combined visibility to the content below. Position,
 * Rotation and Scale are the value types of those arguments.
 */
package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import io.github.drametor.filament.compose.FilamentSceneScope
import io.github.drametor.filament.compose.LocalFilamentEngine
import io.github.drametor.filament.compose.internal.rememberOwned
import io.github.drametor.filament.compose.internal.transformMatrix
import io.github.drametor.filament.compose.noFilamentEngine

/** A point or offset in scene units. */
@Immutable
public data class Position(val x: Float, val y: Float, val z: Float) {
    /**
     * The same value on all three axes; e.g. Position(0f) is the origin.
     */
    public constructor(all: Float) : this(all, all, all)
}

/** Euler angles in degrees, applied about X, then Y, then Z. */
@Immutable
public data class Rotation(val x: Float, val y: Float, val z: Float) {
    public companion object {
        /**
         * All angles are zero, which transformMatrix turns into no rotation.
         */
        public val Identity: Rotation = Rotation(0f, 0f, 0f)
    }
}

/** A scale factor per axis. */
@Immutable
public data class Scale(val x: Float, val y: Float, val z: Float) {
    public constructor(all: Float) : this(all, all, all)
}

/** The entity of the enclosing [Transformable] group; null outside one. */
public val LocalParentEntity: ProvidableCompositionLocal<Int?> = compositionLocalOf { null }

/** False inside a hidden [Transformable] group. */
public val LocalGroupVisible: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * A group that moves its [content] with its own transform, under the enclosing group when nested;
 * a hidden group hides all of its content.
 */
@Composable
public fun FilamentSceneScope.Transformable(
    position: Position? = Position(0f),
    rotation: Rotation? = Rotation.Identity,
    scale: Scale? = Scale(1f),
    pivot: Position? = Position(0f),
    visible: Boolean = true,
    content: @Composable FilamentSceneScope.() -> Unit,
) {
    // Throws when composed outside rememberFilamentScene's content, where the local is null.
    val engine = LocalFilamentEngine.current ?: noFilamentEngine()
    val parent = LocalParentEntity.current
    val tcm = engine.transformManager
    // Created with its transform component and disposed in reverse order: the component first,
    // then the entity.
    val entity = rememberOwned(
        engine,
        create = { engine.entityManager.create().also(tcm::create) },
        dispose = {
            tcm.destroy(it)
            engine.entityManager.destroy(it)
        },
    )
    // Keyed on every input, so a changed transform or parent reruns this block. A null argument
    // means identity in transformMatrix. With no parent, the entity is not reparented here.
    DisposableEffect(entity, parent, position, rotation, scale, pivot) {
        val instance = tcm.getInstance(entity)
        tcm.setTransform(instance, transformMatrix(position, rotation, scale, pivot))
        if (parent != null) tcm.setParent(instance, tcm.getInstance(parent))
        // Nothing to undo here: rememberOwned frees the entity and its component.
        onDispose { }
    }
    CompositionLocalProvider(
        LocalParentEntity provides entity,
        LocalGroupVisible provides (visible && LocalGroupVisible.current),
    ) {
        content()
    }
}
