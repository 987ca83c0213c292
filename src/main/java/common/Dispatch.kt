package common

import futures.RequestEvent
import session.CaptureSession

/** Work handed to an executor, whose [run] is chosen by [type] on [target] with [arg]. */
class Dispatch(val type: Int, val target: Any, val arg: Any?) : Runnable {
    override fun run() {
        when (type) {
            15 -> (target as CaptureSession).updateSessionConfig(arg as RequestEvent?)
        }
    }
}
