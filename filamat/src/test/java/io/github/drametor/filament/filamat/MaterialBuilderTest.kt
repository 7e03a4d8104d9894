/*
 * Drives the material builder's native bridge through its raw functions and checks the package it
 * produces, then checks how MaterialPackage wraps such a handle. Strings are passed as
 * NUL-terminated copies allocated in an automatic arena, which the garbage collector frees.
 * build() calls init, create, the setters and build, then destroys the builder, and returns the
 * package handle for the caller to read or wrap.
 */
package io.github.drametor.filament.filamat

import io.github.drametor.filament.InternalFilamentApi
import io.github.drametor.filament.readBytes
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

@OptIn(InternalFilamentApi::class)
class MaterialBuilderTest {
    private val arena = Arena.ofAuto()

    /**
     * allocateFrom copies the text as UTF-8 with a terminating zero; the native side gets only its
     * address.
     */
    private fun cString(text: String) = arena.allocateFrom(text).address()

    /** Builds a material named "Glow" through the bridge; [fragment] is its code, if any. */
    private fun build(fragment: String?): Long {
        FilaMaterialBuilder_init()
        val builder = FilaMaterialBuilder_create()
        FilaMaterialBuilder_name(builder, cString("Glow"))
        FilaMaterialBuilder_shading(builder, 1)
        // The second call wins: the package shows shading 2.
        FilaMaterialBuilder_shading(builder, 2)
        FilaMaterialBuilder_doubleSided(builder, true)
        FilaMaterialBuilder_uniformParameter(builder, 3, 1, cString("tint"))
        fragment?.let { FilaMaterialBuilder_material(builder, cString(it)) }
        val pkg = FilaMaterialBuilder_build(builder)
        // The builder is destroyed once the package is built; the package handle stays usable.
        FilaMaterialBuilder_destroy(builder)
        return pkg
    }

    @Test
    fun `the bridge builds a package from the builder's settings`() {
        val pkg = build("material.baseColor = materialParams.tint;")
        assertTrue(FilaPackage_isValid(pkg))
        // The number after fragment is the code's length: the line that follows has 41 characters.
        val text = MemorySegment.ofAddress(FilaPackage_getData(pkg)).readBytes(FilaPackage_getSize(pkg)).decodeToString()
        assertEquals(
            "FILAMAT 1\nname Glow\nshading 2\ndoubleSided true\nuniform 3 1 1 0 tint\n" +
                "fragment 41\nmaterial.baseColor = materialParams.tint;\n",
            text,
        )
        FilaPackage_destroy(pkg)
    }

    @Test
    fun `a package wraps the bridge's result and is destroyed once`() {
        val pkg = MaterialPackage(MemorySegment.ofAddress(build("material.baseColor = vec4(1.0);")))
        assertTrue(pkg.isValid)
        assertTrue(pkg.buffer.decodeToString().contains("name Glow\n"))
        // finalize is protected, so it is reached by reflection. The second call, made after
        // nativeObject has become null, must do nothing and must not throw.
        val finalize = MaterialPackage::class.java.getDeclaredMethod("finalize").apply { isAccessible = true }
        finalize.invoke(pkg)
        assertNull(pkg.nativeObject)
        finalize.invoke(pkg)
    }

    @Test
    fun `a material without fragment code is not valid`() {
        // Without fragment code the bridge still returns a handle, which the wrapper keeps but
        // reports as not valid.
        val handle = MemorySegment.ofAddress(build(null))
        val pkg = MaterialPackage(handle)
        assertSame(handle, pkg.nativeObject)
        assertFalse(pkg.isValid)
    }
}
