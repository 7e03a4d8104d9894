package io.github.drametor.filament.filamat

import io.github.drametor.filament.interop.InteropScope
import io.github.drametor.filament.interop.toInterop
import io.github.drametor.filament.jni.FilaJni

/**
 * Converts a Kotlin String to a C string managed by a temporary InteropScope,
 * executes the given block with the C string pointer, and then frees the C string.
 */
internal inline fun <R> String.useFilamatCString(block: (Long) -> R): R {
    val scope = InteropScope()
    try {
        val cString = scope.toInterop(this)
        // The pointer is valid only inside block. Do not keep it, because the scope is released
        // afterwards, even when block throws.
        return block(cString)
    } finally {
        scope.release()
    }
}

/**
 * Reads bytes from a native memory pointer into a ByteArray
 * using the buffer provided by FilaJni.buffer.
 */
internal fun readFilamatBytes(ptr: Long, size: Int): ByteArray {
    val bytes = ByteArray(size)
    FilaJni.buffer(ptr, size).get(bytes)
    return bytes
}
