package work.starlings.android.workspace.work

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType

// Segmented picker: a row of tab-like options, the chosen one highlighted,
// where a tap reports the picked option.
@Composable
fun <T> Segmented(
    options: List<Pair<T, String>>,
    selected: T,
    padded: Boolean = true,
    onPick: (T) -> Unit,
) {
    val c = Starlings.colors
    val shape = RoundedCornerShape(StarlingsRadius.field)
    // Optional padding precedes background, so it stays outside fill and border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (padded) Modifier.padding(horizontal = 16.dp, vertical = 8.dp) else Modifier)
            .background(c.field, shape)
            .border(1.dp, c.border, shape)
            .padding(2.dp),
    ) {
        for ((value, label) in options) {
            // Matched by equals: a selected value in no option highlights nothing; duplicate
            // values all highlight.
            val isOn = value == selected
            // Inner radius is the outer one less the 2.dp inset, so highlight corners follow the
            // border; weight(1f) gives equal widths.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(if (isOn) c.elevated else c.field, RoundedCornerShape(StarlingsRadius.field - 2.dp))
                    .clickable(role = Role.Tab) { onPick(value) }
                    .clearAndSetSemantics {
                        // clearAndSetSemantics drops the clickable's and Text's semantics, so
                        // label, tab role and selection must be set again here.
                        contentDescription = label
                        role = Role.Tab
                        // The qualifier is needed because the selected parameter shadows this
                        // property.
                        this.selected = isOn
                    }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = c.primary,
                    style = StarlingsType.subheadline.copy(
                        fontWeight = if (isOn) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
            }
        }
    }
}
