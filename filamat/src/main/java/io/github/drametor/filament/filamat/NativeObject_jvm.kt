package io.github.drametor.filament.filamat

import io.github.drametor.filament.InternalFilamentApi
import java.lang.foreign.MemorySegment

/**
 * The underlying native `FilaPackage_t` memory segment for this material package,
 * or `null` once it has been destroyed.
 *
 * This is auto-managed and destroyed when the object is garbage collected.
 * Accessing it from consumer code requires opting in to [InternalFilamentApi]:
 *
 * ```kotlin
 * @OptIn(InternalFilamentApi::class)
 * val rawSegment = pkg.nativeObject
 * ```
 */
@InternalFilamentApi
public val MaterialPackage.nativeObject: MemorySegment?
    get() = nativeHandle
