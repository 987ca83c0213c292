package app.bridge

/** Handles a result that no other case takes. */
interface ResultHandler {
    fun handle(result: Any?)
}

/** Holds the [callback] to which a pigeon_newInstance reply reports its failure. */
class CallbackHolder(val callback: (Result<Unit>) -> Unit)
