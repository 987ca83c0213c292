package workaround

import futures.RequestEvent

/** Waits for a repeating request to start; [completer] is the event that completes the wait. */
class WaitForRepeatingRequest {
    var completer: RequestEvent? = null
}
