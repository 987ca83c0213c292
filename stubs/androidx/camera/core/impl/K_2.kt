// Stand-in for CameraX's image reader proxy, which no registry here serves; K_2 is the name the code uses.
package androidx.camera.core.impl

import android.media.Image
import android.media.ImageReader

/** Wraps a real [ImageReader] and hands on its acquire. */
class K_2(private val reader: ImageReader) {
    /** Throws IllegalStateException once the reader's maxImages are acquired and not closed. */
    fun acquireLatestImage(): Image? = reader.acquireLatestImage()
}
