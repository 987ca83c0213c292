package app.bridge

/** An error sent back over a channel: its [code], [message] and [details]. */
class BridgeError(val code: String, override val message: String?, val details: Any?) : Throwable(message)
