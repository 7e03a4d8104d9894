package io.github.drametor.filament.filamat

import io.github.drametor.filament.InternalFilamentApi
import io.github.drametor.filament.ffm.FilamentC
import io.github.drametor.filament.readBytes
import java.lang.foreign.MemorySegment

/**
 * Represents a compiled `.filamat` package containing a material definition.
 *
 * The underlying native `FilaPackage_t` handle is **automatically destroyed** when this object
 * is garbage collected.
 */
public class MaterialPackage @InternalFilamentApi constructor(nativeHandle: MemorySegment?) {
    /**
     * Mutable so finalize can clear it; null means the native package has already been destroyed.
     */
    internal var nativeHandle: MemorySegment? = nativeHandle

    /**
     * Extracts the compiled `.filamat` binary data into a [ByteArray].
     *
     * ```kotlin
     * val bytes = pkg.buffer
     * ```
     */
    public val buffer: ByteArray
        get() {
            // Narrowed to Int because a ByteArray length is an Int.
            val size = FilamentC.FilaPackage_getSize(nativeHandle).toInt()
            val segment = FilamentC.FilaPackage_getData(nativeHandle)
            return segment.readBytes(size)
        }

    /**
     * Checks whether this material package was successfully compiled and is valid.
     *
     * @return `true` if the material is valid, `false` otherwise.
     */
    public val isValid: Boolean
        get() = FilamentC.FilaPackage_isValid(nativeHandle)

    protected fun finalize() {
        // Clearing the handle after destroy keeps a repeated finalize from freeing the same
        // package twice.
        nativeHandle?.let { FilamentC.FilaPackage_destroy(it) }
        nativeHandle = null
    }
}
