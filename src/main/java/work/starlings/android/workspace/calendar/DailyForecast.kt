/*
 * Holds one day's forecast; summary shows high over low, e.g. 21°/12°.
 */
package work.starlings.android.workspace.calendar

data class DailyForecast(
    val day: String,
    val condition: WeatherCondition,
    val high: Int,
    val low: Int,
) {
    val summary: String get() = "$high°/$low°"
}
