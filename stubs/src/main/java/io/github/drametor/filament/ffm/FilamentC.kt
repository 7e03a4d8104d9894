// Stand-in for the renderer's FFM binding: only the material package calls, each a downcall into
// the material compiler stand-in (stubs/src/main/c/filamat.c), which the filamat bridge's init loads.
package io.github.drametor.filament.ffm

import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BOOLEAN
import java.lang.foreign.ValueLayout.JAVA_LONG
import java.lang.invoke.MethodHandle

/**
 * Each symbol binds on its first call, not at class load: a missing library throws
 * UnsatisfiedLinkError then, and a null package goes down as the NULL address.
 */
@Suppress("FunctionName")
object FilamentC {
    private fun downcall(name: String, descriptor: FunctionDescriptor): Lazy<MethodHandle> = lazy {
        val symbol = SymbolLookup.loaderLookup().find(name)
            .orElseThrow { UnsatisfiedLinkError("$name: the material compiler library is not loaded") }
        Linker.nativeLinker().downcallHandle(symbol, descriptor)
    }

    private val getSize by downcall("FilaPackage_getSize", FunctionDescriptor.of(JAVA_LONG, ADDRESS))
    private val getData by downcall("FilaPackage_getData", FunctionDescriptor.of(ADDRESS, ADDRESS))
    private val isValid by downcall("FilaPackage_isValid", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS))
    private val destroy by downcall("FilaPackage_destroy", FunctionDescriptor.ofVoid(ADDRESS))

    fun FilaPackage_getSize(pkg: MemorySegment?): Long = getSize.invoke(pkg ?: MemorySegment.NULL) as Long

    fun FilaPackage_getData(pkg: MemorySegment?): MemorySegment = getData.invoke(pkg ?: MemorySegment.NULL) as MemorySegment

    fun FilaPackage_isValid(pkg: MemorySegment?): Boolean = isValid.invoke(pkg ?: MemorySegment.NULL) as Boolean

    fun FilaPackage_destroy(pkg: MemorySegment) {
        destroy.invoke(pkg)
    }
}
