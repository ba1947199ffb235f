package work.starlings.android.workspace.calendar

/** The outcome is checked against the current place on the way back
 * in: if another place became active while the forecast was loading,
 * this late answer is dropped instead of overwriting the one shown. */
internal class CalendarStoreRefreshWeather(
    private val place: WeatherPlace,
    private val store: CalendarStore,
) {
    suspend operator fun invoke() {
        val outcome = WeatherForecasts.forecast(
            place,
            store.zone.id,
            store.temperatureUnit(),
        )
        if (WeatherPreferences.activePlace(store.defaults.all) != place) return
        // Both fields come from the same outcome, so the days and failure shown never mix two
        // loads.
        store.weather = outcome.days
        store.weatherFailure = outcome.failure
    }

}
