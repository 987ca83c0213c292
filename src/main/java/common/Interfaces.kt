package common

/** How a received message is answered. */
interface MessageReply {
    fun reply(reply: Any?)
}

/** Something that is closed once its task completes. */
interface Closer {
    fun close()
}
