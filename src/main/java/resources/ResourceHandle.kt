package resources

/** A resource that is closed once its task completes. */
interface ResourceHandle {
    fun close()
}
