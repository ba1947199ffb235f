package work.starlings.android.workspace.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/**
 * A headed column showing one side of a conflict as vertically scrollable monospace text.
 */
@Composable
private fun ConflictColumn(heading: String, text: String, modifier: Modifier) {
    val colors = Starlings.colors
    // The caller's modifier comes first, so its sizing applies before the full-width fill and
    // vertical padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = heading,
            color = colors.secondary,
            style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        // The scroll state is remembered at this call site, so each column keeps its own scroll
        // offset. Padding comes after verticalScroll, so it pads the scrolled content and stays
        // aligned with the heading's 16dp inset.
        Text(
            text = text,
            color = colors.primary,
            style = StarlingsType.body.copy(fontFamily = FontFamily.Monospace),
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        )
    }
}
