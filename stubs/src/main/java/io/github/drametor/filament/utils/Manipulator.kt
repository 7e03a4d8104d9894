// Stand-in for the renderer's camera manipulator: it moves no camera; each object owns a native
// handle that it allocated itself.
package io.github.drametor.filament.utils

import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment

class Manipulator {
    val nativeHandle: MemorySegment = Arena.ofAuto().allocate(8)

    /** A saved camera position. */
    class Bookmark {
        val nativeHandle: MemorySegment = Arena.ofAuto().allocate(8)
    }
}
