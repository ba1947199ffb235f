/*
 * Provides the calendar's weather settings: a switch, the chosen forecast place, and a city search
 * that fills a list of places to pick from. The switch and the chosen place live on CalendarStore
 * and are read and written only through its properties and setters. The search text, the found
 * places, a status message and the running search job are local to the screen. The search function
 * launches a coroutine on the screen's scope that calls WeatherForecasts.search and writes the
 * result back into that local state. SkyMark separately draws one day's forecast as a small icon
 * and a caption.
 */
package work.starlings.android.workspace.calendar

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.ListFooter
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType

/**
 * **The weather line: a switch, and the city it forecasts.**
 *
 * The location is chosen by **searching a city** by name and picking one of the
 * places found.
 */
@Composable
fun CalendarWeatherSettings(store: CalendarStore) {
    val colors = Starlings.colors
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Only the typed text is saveable, so after a configuration change the query survives, but the
    // found places and the status message start empty again.
    var query by rememberSaveable { mutableStateOf("") }
    var matches by remember { mutableStateOf<List<WeatherPlace>>(emptyList()) }
    // Holds a status message to show under the results, not the search term; null means no
    // message.
    var queried by remember { mutableStateOf<String?>(null) }
    // The search in flight, if any; a newer search or a chosen place cancels it.
    var searchJob by remember { mutableStateOf<Job?>(null) }

    // Both the keyboard's search action and the Search button call this, so the two paths behave
    // the same.
    fun search() {
        val term = query.trim()
        // Input that is only spaces, such as "   ", trims to empty and starts nothing.
        if (term.isEmpty()) return
        // The old message is cleared before the new search starts, but the old matches stay on
        // screen until a result replaces them.
        queried = null
        searchJob?.cancel()
        searchJob = scope.launch {
            // On Unreachable the previous matches are not reset, so an earlier list can still show
            // above the unavailable message.
            when (val result = WeatherForecasts.search(term)) {
                is WeatherLookup.Matches -> {
                    matches = result.places
                    // A search such as "zzz" that finds nothing sets matches to empty, so no rows
                    // appear and only the no-places message explains why.
                    if (result.places.isEmpty()) {
                        // stringResource can only be called during composition, so inside the
                        // coroutine the text is read through the Context instead.
                        queried = context.getString(R.string.cal_weather_no_places)
                    }
                }
                is WeatherLookup.Unreachable -> {
                    queried = context.getString(R.string.cal_weather_unavailable)
                }
            }
        }
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ListSection(header = stringResource(R.string.cal_weather_title)) {
            ListRow(divider = true) {
                StarlingsToggle(
                    label = stringResource(R.string.cal_show_weather),
                    on = store.showsWeather,
                    onChange = remember(store) { { shows -> store.showWeather(shows) } },
                )
            }

            // The chosen location: what the forecast is for, and a way to forget it.
            store.weatherPlace?.let { place ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.PinDrop,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.primary,
                    )
                    // weight(1f) takes the free width, which pushes the clear action to the
                    // trailing edge.
                    Text(
                        text = place.name,
                        modifier = Modifier.weight(1f),
                        color = colors.primary,
                        style = StarlingsType.body,
                    )
                    Text(
                        text = stringResource(R.string.cal_weather_clear_place),
                        modifier = Modifier
                            .clickable(role = Role.Button) {
                                // Forgetting the place also empties the match list but leaves the
                                // typed query and any message untouched.
                                store.chooseWeatherPlace(null)
                                matches = emptyList()
                            }
                            .padding(4.dp),
                        color = colors.secondary,
                        style = StarlingsType.body,
                    )
                }
                // The divider under the chosen place is drawn only when a place exists.
                Divider()
            }

            // Search for a city by name.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StarlingsField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = stringResource(R.string.cal_weather_city),
                    modifier = Modifier.weight(1f),
                    capitalization = KeyboardCapitalization.Words,
                    onSearch = ::search,
                )
                Text(
                    text = stringResource(R.string.cal_search),
                    modifier = Modifier
                        .clickable(enabled = query.isNotBlank(), role = Role.Button, onClick = ::search)
                        .padding(4.dp),
                    color = if (query.isNotBlank()) colors.accent else colors.secondary,
                    style = StarlingsType.body,
                )
            }
            // Each match draws its divider first, which also separates the search field from the
            // first result.
            matches.forEach { place ->
                Divider()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) {
                            // The pending search is cancelled before the local state is reset, so
                            // a late result cannot refill the list after a place is chosen.
                            searchJob?.cancel()
                            store.chooseWeatherPlace(place)
                            query = ""
                            matches = emptyList()
                            queried = null
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Place,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.accent,
                    )
                    Text(place.name, color = colors.accent, style = StarlingsType.body)
                }
            }
            // The message sits below any matches. It appears only after an empty result or an
            // unreachable lookup.
            queried?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = colors.secondary,
                    style = StarlingsType.caption,
                )
            }
        }
        // The footer is placed outside the section, below its last row.
        ListFooter(text = stringResource(R.string.cal_weather_footer))
    }
}

/** Hairline between rows, inset from the leading edge. */
@Composable
private fun Divider() {
    // The 16dp start inset lines the hairline up with the rows' 16dp horizontal padding.
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        thickness = 1.dp,
        color = Starlings.colors.border,
    )
}

/** One day's forecast: its symbol and summary on one line. */
@Composable
fun SkyMark(forecast: DailyForecast) {
    // Takes its colours from the Starlings theme, like the settings screen.
    val colors = Starlings.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The symbol is mapped to a vector through CalendarWeatherIcons.icon. It has no content
        // description because the summary text beside it says the same thing.
        Icon(
            imageVector = CalendarWeatherIcons.icon(forecast.condition.symbol),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colors.secondary,
        )
        // With softWrap off and maxLines set to 1, a long summary is cut off at the row's end
        // instead of wrapping, which keeps the mark a single line tall.
        Text(
            text = forecast.summary,
            color = colors.secondary,
            style = StarlingsType.caption2,
            softWrap = false,
            maxLines = 1,
        )
    }
}
