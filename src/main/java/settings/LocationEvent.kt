package settings

/** The answer to a location settings check. */
class LocationEvent(val settingsResult: SettingsResult)

/** Holds the providers' [states], if the check could read them. */
class SettingsResult(val states: SettingsStates?)

/** Whether each location provider can be used. */
class SettingsStates(val gpsUsable: Boolean, val networkUsable: Boolean)
