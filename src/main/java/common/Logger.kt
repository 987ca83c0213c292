package common

import android.util.Log

/** Writes the library's log lines to android.util.Log. */
object Logger {
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
