/*
 * Checks that a Manipulator and its Bookmark each return their own nativeHandle instance as
 * nativeObject, and that the two handles differ.
 */
package io.github.drametor.filament.utils

import io.github.drametor.filament.InternalFilamentApi
import kotlin.test.Test
import kotlin.test.assertNotEquals
import kotlin.test.assertSame

@OptIn(InternalFilamentApi::class)
class NativeObjectTest {
    @Test
    fun `a manipulator and its bookmark hand out their own handles`() {
        val manipulator = Manipulator()
        val bookmark = Manipulator.Bookmark()
        assertSame(manipulator.nativeHandle, manipulator.nativeObject)
        assertSame(bookmark.nativeHandle, bookmark.nativeObject)
        // With equal sizes, the segments can differ only by address, and separate live allocations
        // keep their addresses distinct.
        assertNotEquals(manipulator.nativeObject, bookmark.nativeObject)
    }
}
