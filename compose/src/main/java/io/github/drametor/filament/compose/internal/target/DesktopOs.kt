package io.github.drametor.filament.compose.internal.target

/**
 * Desktop operating system, derived once from the `os.name` system property.
 */
internal enum class DesktopOs {
    MACOS,
    WINDOWS,
    LINUX,
    /**
     * Also chosen when os.name is unset, as the empty string matches no marker.
     */
    OTHER;

    /**
     * Read once at initialization; later os.name changes go unseen.
     */
    companion object {
        /** The operating system this JVM is running on. */
        val current: DesktopOs =
            System.getProperty("os.name").orEmpty().lowercase().let { os ->
                when {
                    "mac" in os -> MACOS
                    "win" in os -> WINDOWS
                    "linux" in os -> LINUX
                    else -> OTHER
                }
            }
    }
}
