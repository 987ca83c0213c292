package channel

import common.MessageReply

/** Receives a message sent over a channel and answers it through [MessageReply]. */
interface MessageReceiver {
    fun onMessage(message: Any?, reply: MessageReply)
}

/** Receives the reply to a message sent over a channel. */
interface ReplyListener {
    fun reply(message: Any?)
}
