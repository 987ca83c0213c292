package locationservice

import android.location.LocationRequest

/** Holds the [result] to which the location services check is reported. */
class LocationCallback(val result: MethodResult)

/** Takes a call's result: a value, or an error's code, message and details. */
interface MethodResult {
    fun success(value: Any?)
    fun error(code: String, message: String?, details: Any?)
}

/** A stream of location updates, requested with [updateRequest]. */
interface LocationStream {
    val updateRequest: LocationRequest
    fun requestUpdates(request: LocationRequest)
}
