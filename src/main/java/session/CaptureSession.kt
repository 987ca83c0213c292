package session

import futures.RequestEvent
import java.util.concurrent.Executor

/** A camera capture session, whose config updates run on its [executor]. */
interface CaptureSession {
    val executor: Executor
    fun updateSessionConfig(event: RequestEvent?)
}
