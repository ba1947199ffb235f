package work.starlings.android.workspace.work

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.team.TeamMedia

/** A label and value row; tappable when [onOpen] is set, and read out as [spoken] when given. */
@Composable
private fun LinkRow(label: String, value: String, onOpen: (() -> Unit)?, spoken: String? = null) {
    val colors = Starlings.colors
    // Clickable comes before padding, so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onOpen != null) Modifier.clickable(role = Role.Button, onClick = onOpen) else Modifier)
            .then(if (spoken != null) Modifier.semantics { contentDescription = spoken } else Modifier)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = StarlingsType.body, color = colors.primary)
        // The weight pushes the value to the trailing edge.
        Spacer(Modifier.weight(1f).padding(start = 12.dp))
        // Accent colour marks a tappable value; one line with ellipsis keeps rows the same height.
        Text(
            value,
            style = StarlingsType.body,
            color = if (onOpen != null) colors.accentMark else colors.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** An inline image loaded through the team's media. */
@Composable
private fun EventImage(store: WorkStore, url: String, label: String) {
    // Remembered per store, so recomposition reuses one TeamMedia and only a different store makes
    // a new one.
    val media = remember(store) { TeamMedia(store.owner) }
    // Keyed on url, so a new url restarts the load; the previous image stays until the new result
    // arrives, and a failed load sets it back to null.
    val image by produceState<ImageBitmap?>(null, url) {
        // Decoding runs on the Default dispatcher to keep it off the main thread; bytes that
        // cannot be decoded give null.
        value = media.previewImage(url)?.let { bytes ->
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        }
    }
    // While loading, or when the bytes are missing or undecodable, nothing is drawn and no space
    // is reserved.
    image?.let { bitmap ->
        Image(
            bitmap = bitmap,
            contentDescription = label,
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .widthIn(max = 360.dp)
                .heightIn(max = 220.dp)
                .clip(RoundedCornerShape(StarlingsRadius.control)),
            // Fit shows the whole image rather than cropping it.
            contentScale = ContentScale.Fit,
        )
    }
}
