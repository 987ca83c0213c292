package zslbuffer

import androidx.camera.core.ImageProxy

/** The zero-shutter-lag ring buffer: keeps the newest images, up to [capacity]. */
class ZslProcessor(private val capacity: Int) {
    val queue = ArrayDeque<ImageProxy>()

    /** Keeps [image]; when full, the oldest is removed and closed, which frees its place in the image reader. */
    fun enqueue(image: ImageProxy) {
        if (queue.size >= capacity) queue.removeFirst().close()
        queue.addLast(image)
    }
}
