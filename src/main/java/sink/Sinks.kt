package sink

/** Takes an error message. */
interface ErrorSink {
    fun report(message: String)
}

/** Takes a value. */
interface ValueSink {
    fun accept(value: Any?)
}
