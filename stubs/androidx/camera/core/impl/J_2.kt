// Stand-in for CameraX's image reader listener, which no registry here serves; J_2 is the name the code uses.
package androidx.camera.core.impl

/** Told that an image is available in [K_2]. */
interface J_2 {
    fun b(reader: K_2)
}
