package work.starlings.android.workspace.work

import androidx.compose.runtime.Composable

/** A labelled row whose menu picks one of [options]; the row shows the chosen option's title. */
@Composable
fun <T> MenuPicker(label: String, options: List<Pair<T, String>>, selection: T, onChange: (T) -> Unit) {
    ChoiceMenuRow(
        label,
        options.firstOrNull { it.first == selection }?.second.orEmpty(),
        options.map { (value, title) -> MenuChoice(title, checked = value == selection, run = { onChange(value) }) },
    )
}
