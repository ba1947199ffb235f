package work.starlings.android.workspace.calendar

/**
 * One fetch of the forecast: the days to show and, when the live request failed, the reason.
 * `days` may hold cached days even when `failure` is set.
 */
internal data class WeatherOutcome(val days: Map<String, DailyForecast>, val failure: String?)
