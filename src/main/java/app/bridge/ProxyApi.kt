package app.bridge

/** Holds the [instanceManager] that a proxy API registers its instances in. */
class Registrar(val instanceManager: InstanceManager)

/** A proxy API, whose creation messages register a [ProxyInstance] with its [registrar]. */
open class ProxyApi(val registrar: Registrar)

/** The proxy API whose creation message registers the WebStorage instance. */
class WebStorageApi(registrar: Registrar) : ProxyApi(registrar)

/** The instance that a proxy API's creation message makes. */
class ProxyInstance(val api: ProxyApi)
