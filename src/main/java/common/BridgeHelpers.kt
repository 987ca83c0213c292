package common

import app.bridge.BridgeError

/** Helpers that build strings and report channel failures. */
object BridgeHelpers {
    /** Joins the parts' strings in order; a null part reads "null". */
    fun concat(vararg parts: Any?): String = parts.joinToString("")

    /** Logs [error] under [typeName], then reports it to [callback] as a failure. */
    fun sendError(error: BridgeError, typeName: String, callback: (Result<Unit>) -> Unit) {
        Logger.error(typeName, concat(error.code, ": ", error.message))
        callback(Result.failure(error))
    }

    fun sendChannelError(code: String, message: String?, details: Any?, typeName: String, callback: (Result<Unit>) -> Unit) {
        sendError(BridgeError(code, message, details), typeName, callback)
    }
}
