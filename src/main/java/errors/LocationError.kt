package errors

/** Why no position could be had; toString() gives the name that is reported as the error code. */
enum class LocationError {
    errorWhileAcquiringPosition,
    locationServicesDisabled;

    fun description(): String = when (this) {
        errorWhileAcquiringPosition -> "The position could not be acquired."
        locationServicesDisabled -> "Location services are turned off on this device."
    }
}
