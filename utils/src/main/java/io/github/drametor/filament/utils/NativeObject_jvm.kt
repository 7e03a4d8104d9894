/*
 * Exposes the native memory segments behind Manipulator and its Bookmark as extension properties
 * requiring InternalFilamentApi opt-in.
 */
package io.github.drametor.filament.utils

import io.github.drametor.filament.InternalFilamentApi
import java.lang.foreign.MemorySegment

@InternalFilamentApi
val Manipulator.Bookmark.nativeObject: MemorySegment
    get() = nativeHandle

@InternalFilamentApi
val Manipulator.nativeObject: MemorySegment
    get() = nativeHandle
