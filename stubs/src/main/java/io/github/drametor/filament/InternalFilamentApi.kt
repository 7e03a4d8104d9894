// Real code of the binding core package, which is not shipped: the opt-in marker for raw native
// handles, and the read of a native buffer into the JVM heap.
package io.github.drametor.filament

import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/** Marks API that hands out raw native handles; callers must opt in. */
@RequiresOptIn(message = "Raw native handles are internal to the Filament bindings.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class InternalFilamentApi

/** Copies the first [size] bytes at this segment's address. */
fun MemorySegment.readBytes(size: Int): ByteArray =
    reinterpret(size.toLong()).toArray(ValueLayout.JAVA_BYTE)
