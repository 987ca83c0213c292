package geolocation

import android.location.Location
import errors.LocationError

/** Takes the positions found, or the error that kept one from being found. */
interface LocationSink {
    fun onLocation(location: Location)
    fun onError(error: LocationError)
}
