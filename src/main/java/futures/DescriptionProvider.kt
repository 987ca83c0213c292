package futures

/** Starts work for an event and describes it. */
interface DescriptionProvider {
    fun getDescription(event: RequestEvent?): Any?
}

/** The event that a future hands in. */
class RequestEvent
