// Stand-in for the Nucleus window framework's texture view: it shows no GPU texture. Where a frame
// would show, it draws one plain placeholder shape, in a colour that tells whether a frame has
// been shown yet.
package dev.nucleusframework.window.tao

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import java.util.concurrent.Semaphore

/** A texture shared between the renderer and the compositor; either takes it while using it. */
class TextureSource(val width: Int, val height: Int) {
    private val lock = Semaphore(1)

    fun tryAcquire(): Boolean = lock.tryAcquire()

    fun release() = lock.release()
}

/** Tells the view about its source's frames. */
class TextureViewController {
    private val frames = mutableIntStateOf(0)
    private val shown = mutableStateOf(false)

    val framesAvailable get() = frames.intValue
    val isShown get() = shown.value

    /** A new frame is in the source: the view shows it. */
    fun markFrameAvailable() {
        frames.intValue++
        shown.value = true
    }

    /** The view stops showing the source until the next frame. */
    fun hide() {
        shown.value = false
    }
}

@Composable
fun TextureView(source: TextureSource, modifier: Modifier, controller: TextureViewController) {
    Canvas(modifier) {
        // Reading the frame count redraws the view on each new frame.
        controller.framesAvailable
        if (controller.isShown && source.tryAcquire()) {
            drawRect(Color(0xFF2E7D5B))
            source.release()
        } else {
            drawRect(Color(0xFF5A5A5A))
        }
    }
}
