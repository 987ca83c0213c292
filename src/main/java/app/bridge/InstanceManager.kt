package app.bridge

/** Keeps the instances that the channels create, each under its identifier. */
class InstanceManager {
    val instances = HashMap<Long, Any>()

    /** Keeps [instance] under [identifier]; an identifier already in use is refused and its first instance stays. */
    fun addInstance(identifier: Long, instance: Any) {
        require(identifier !in instances) { "Identifier already in use: $identifier" }
        instances[identifier] = instance
    }
}
