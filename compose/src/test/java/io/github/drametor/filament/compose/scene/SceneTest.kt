/*
 * Exercises the Compose scene layer against the stub engine, which keeps everything it is given so
 * that each test can read results back from its managers, its scenes and its alive set. Most tests
 * build content inside scene { }, change snapshot state, step with ui.frames(1), and then inspect
 * the Filament scene's entities, the renderables, the transforms or the skybox. The gltf bytes are
 * a tiny embedded asset that each test loads again. JUnit makes a new SceneTest for each test
 * method, so each test gets its own engine. AnimationState, transformMatrix, StandardMaterialCache
 * and PostProcessing are also checked directly, without composition.
 */
package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.drametor.filament.Engine
import io.github.drametor.filament.Texture
import io.github.drametor.filament.compose.FilamentScene
import io.github.drametor.filament.compose.LocalFilamentEngine
import io.github.drametor.filament.compose.frames
import io.github.drametor.filament.compose.internal.transformMatrix
import io.github.drametor.filament.compose.rememberFilamentScene
import io.github.drametor.filament.compose.scene
import java.util.Base64
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SceneTest {
    private val engine = Engine.create()

    // Two nodes, the second a child of the first and holding a mesh with two morph targets whose
    // positions (0,0,0) and (2,4,6) come without bounds; one animation of two seconds.
    private val positions = Base64.getEncoder().encodeToString(
        java.nio.ByteBuffer.allocate(24).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .apply { floatArrayOf(0f, 0f, 0f, 2f, 4f, 6f).forEach { putFloat(it) } }.array(),
    )
    /**
     * Accessor 0 reads the 24-byte buffer as two VEC3 floats and serves as the base POSITION and
     * as both morph targets. Accessor 1 reads only the first float as a SCALAR, carries a max of
     * 2.0, and is the animation sampler's input and output.
     */
    private val gltf = """
        {"asset": {"version": "2.0"}, "nodes": [{"children": [1]}, {"mesh": 0}],
         "meshes": [{"primitives": [{"attributes": {"POSITION": 0}, "targets": [{"POSITION": 0}, {"POSITION": 0}]}]}],
         "accessors": [{"bufferView": 0, "componentType": 5126, "count": 2, "type": "VEC3"},
                       {"bufferView": 0, "componentType": 5126, "count": 1, "type": "SCALAR", "max": [2.0]}],
         "bufferViews": [{"buffer": 0, "byteLength": 24}],
         "buffers": [{"byteLength": 24, "uri": "data:application/octet-stream;base64,$positions"}],
         "animations": [{"channels": [], "samplers": [{"input": 1, "output": 1}]}]}
    """.trimIndent().toByteArray()

    @Test
    fun `glTF instances join the scene while visible and get what they are given`() {
        val asset = GltfAsset.load(engine, gltf)!!
        val warnings = ArrayList<String>()
        // Collects every record logged under the compose package's logger; the first composition
        // is expected to log exactly one.
        Logger.getLogger("io.github.drametor.filament.compose").addHandler(object : Handler() {
            override fun publish(record: LogRecord) { warnings += record.message }
            override fun flush() {}
            override fun close() {}
        })
        var groupVisible by mutableStateOf(true)
        var shown by mutableStateOf(true)
        var weights by mutableStateOf(floatArrayOf(0.5f, 0.25f))
        var created = 0
        var updates = 0
        lateinit var filamentScene: FilamentScene
        val ui = scene(3) {
            filamentScene = rememberFilamentScene(engine) {
                if (shown) {
                    Transformable(position = Position(1f, 0f, 0f), visible = groupVisible) {
                        GltfInstance(
                            asset, position = Position(0f, 2f, 0f), animationState = AnimationState(), morphWeights = weights,
                            castShadows = true, onCreate = { created++ }, onUpdate = { updates++ },
                        )
                    }
                }
                GltfInstance(asset, animationIndex = 0, animationTime = 1f)
            }
        }
        val instance = asset.filamentAsset.instance
        val tcm = engine.transformManager
        val rm = engine.renderableManager
        val mesh = rm.renderable(instance.entities[1])
        assertEquals(instance.entities.toSet(), filamentScene.scene.entities)
        assertEquals(1, warnings.size)
        // Matrices are column-major, so index 13 is the y translation from the instance's own
        // Position(0, 2, 0), and index 12 of its parent's matrix is the x translation from the
        // Transformable's Position(1, 0, 0).
        assertEquals(2f, tcm.getTransform(instance.root)[13])
        assertEquals(1f, tcm.getTransform(tcm.getParent(instance.root))[12])
        // With no bounds in the file, the box comes from the positions: half the span from (0, 0,
        // 0) to (2, 4, 6) is (1, 2, 3).
        assertEquals(listOf(1f, 2f, 3f), mesh.box.halfExtent.toList())
        assertEquals(listOf(0.5f, 0.25f), mesh.morphWeights.toList())
        assertTrue(mesh.castShadows)
        assertEquals(0, instance.animator.applied?.first)
        assertEquals(1, created)

        weights = floatArrayOf(1f, 0f)
        groupVisible = false
        // Hiding the group takes its entities out of the scene, yet the new weights still reach
        // the renderable in the same frame.
        ui.frames(1)
        assertTrue(filamentScene.scene.entities.isEmpty())
        assertEquals(listOf(1f, 0f), mesh.morphWeights.toList())
        groupVisible = true
        ui.frames(1)
        assertEquals(instance.entities.toSet(), filamentScene.scene.entities)
        // Showing the group again reuses the same instance: onCreate has still run once, while
        // onUpdate has now run three times.
        assertEquals(1, created)
        assertEquals(3, updates)

        // The asset's one instance goes back when its holder leaves, so a holder composed again shows it.
        shown = false
        ui.frames(1)
        shown = true
        ui.frames(1)
        assertEquals(instance.entities.toSet(), filamentScene.scene.entities)
    }

    @Test
    fun `an animation loops over its duration, or holds its end`() {
        val animator = GltfAsset.load(engine, gltf)!!.filamentAsset.instance.animator
        val looping = AnimationState()
        // The steps add up to 2.5 seconds, which wraps over the two-second duration to 0.5; the
        // animator was last given that time for animation 0.
        listOf(1.5f, 1f).forEach { looping.apply(animator, it) }
        assertEquals(0.5f, looping.time)
        assertEquals(0 to 0.5f, animator.applied)
        val once = AnimationState(speed = 2f, loop = false)
        // At speed 2, a 1.5-second step advances 3 seconds, which stops at the 2-second end when
        // looping is off.
        once.apply(animator, 1.5f)
        assertEquals(2f, once.time)
    }

    @Test
    fun `a transform turns about its pivot`() {
        val m = transformMatrix(Position(0f, 0f, 1f), Rotation(0f, 0f, 90f), Scale(2f), Position(1f, 0f, 0f))
        // The point (2, 0, 0) scales to (3, 0, 0) about the pivot, then turns to (1, 2, 0).
        val point = (0..2).map { row -> m[row] * 2f + m[12 + row] }
        // The point's y and z are zero, so only column 0 times 2 plus the translation in entries
        // 12 to 14 is needed. The position's z of 1 brings the result to (1, 2, 1), and rounding
        // to four places drops the float error of the 90° turn.
        assertEquals(listOf(1f, 2f, 1f), point.map { Math.round(it * 1e4f) / 1e4f })
    }

    @Test
    fun `scene content needs an engine and a scene`() {
        val asset = GltfAsset.load(engine, gltf)
        val outside = FilamentScene(engine, engine.createScene())
        // Without LocalFilamentEngine the call fails with a message naming the engine. With the
        // engine provided, but on a FilamentScene built directly rather than through
        // rememberFilamentScene, it fails with a message naming the scene.
        assertTrue("engine" in assertFailsWith<IllegalStateException> { scene { outside.GltfInstance(asset) } }.message!!)
        val noScene = assertFailsWith<IllegalStateException> {
            scene { CompositionLocalProvider(LocalFilamentEngine provides engine) { outside.GltfInstance(asset) } }
        }
        assertTrue("scene" in noScene.message!!)
    }

    @Test
    fun `a skybox is rebuilt on each change and destroyed when replaced`() {
        lateinit var state: SkyboxState
        lateinit var filamentScene: FilamentScene
        val ui = scene {
            state = rememberSkyboxState(SkyboxSource.Color(RgbColor(0.1f, 0.2f, 0.3f), 0.5f))
            filamentScene = rememberFilamentScene(engine)
            ApplySkybox(state, engine, filamentScene.scene)
        }
        val scene = filamentScene.scene
        val color = scene.skybox!!
        // The fourth component, 0.5, comes from the second argument of SkyboxSource.Color.
        assertEquals(listOf(0.1f, 0.2f, 0.3f, 0.5f), color.color!!.toList())
        val texture = Texture.Builder().build(engine)
        state.source = SkyboxSource.Cubemap(texture)
        ui.frames(1)
        assertSame(texture, scene.skybox!!.environment)
        // Changing the source builds a new skybox and destroys the old one, so the old one leaves
        // engine.alive.
        assertFalse(color in engine.alive)
        val cubemap = scene.skybox!!
        state.source = null
        ui.frames(1)
        // A null source clears the scene's skybox and destroys the last one built.
        assertNull(scene.skybox)
        assertFalse(cubemap in engine.alive)
    }

    @Test
    fun `standard materials are built once until disposed`() {
        val cache = StandardMaterialCache(engine)
        val lit = cache[StandardMaterial.Lit]
        assertSame(lit, cache[StandardMaterial.Lit])
        assertEquals("StandardLit", lit.name)
        // Disposing destroys every material built so far; the next lookup builds a new one instead
        // of returning the destroyed object.
        cache.dispose()
        assertFalse(lit in engine.alive)
        assertNotSame(lit, cache[StandardMaterial.Lit])
        // The test resources hold a corrupt Emissive payload.
        val failure = assertFailsWith<IllegalStateException> { cache[StandardMaterial.Emissive] }
        assertEquals("Bundled Emissive material failed to build", failure.message)
    }

    @Test
    fun `every tone mapping builds a grading`() {
        val view = engine.createView()
        val mappings = listOf(
            ToneMapping.ACES, ToneMapping.ACESLegacy, ToneMapping.Filmic, ToneMapping.PBRNeutral, ToneMapping.GT7,
            ToneMapping.Linear, ToneMapping.DisplayRange, ToneMapping.Agx(), ToneMapping.Generic(),
        )
        // The stub's ColorGrading records its tone mapper's class name, so nine distinct names
        // show that each ToneMapping maps to its own ToneMapper type.
        val names = mappings.map { PostProcessing(colorGrade = ColorGrade(it)).applyTo(view, engine)!!.toneMapper }
        assertEquals(9, names.toSet().size)
    }
}
