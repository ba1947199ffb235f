/*
 * Draws avatars and remote pictures in Compose. Both composables first take a picture from
 * CorePictures' cache, then load it inside produceState, keyed on the URL. coreAvatarShape chooses
 * the avatar outline, and CoreAvatar uses that outline both to clip and to paint its background.
 * Until a picture arrives, CoreAvatar shows text or an icon, while CoreRemoteImage draws a plain
 * placeholder.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import work.starlings.android.core.CoreFields
import work.starlings.android.ui.Starlings

/**
 * The Int overload of RoundedCornerShape takes a percent of the smaller side, so a 40.dp avatar
 * gets 8.8.dp corners.
 */
fun coreAvatarShape(entity: String?): Shape =
    if (CoreFields.squareAvatar(entity)) RoundedCornerShape(22) else CircleShape

@Composable
fun CoreAvatar(url: String?, name: String, entity: String?, symbol: String, size: Dp = 40.dp) {
    // Shows the picture when there is one, else the initials, else the symbol's icon.
    val colors = Starlings.colors
    val shape = coreAvatarShape(entity)
    // Starting from the cached bitmap lets a known picture show on the first frame; a new url
    // restarts the load, and a null url stays null.
    val image by produceState(initialValue = url?.let { CorePictures.cached(it) }, url) {
        value = url?.let { CorePictures.load(it) }
    }
    val initials = CoreFields.initials(name)
    // clearAndSetSemantics hides the picture, text and icon from accessibility services.
    Box(
        modifier = Modifier.size(size).clip(shape).background(colors.elevated, shape).clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local val because a delegated property cannot be smart-cast to non-null.
        val bitmap = image
        when {
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size),
            )
            initials.isNotEmpty() -> Text(
                text = initials,
                color = colors.secondary,
                fontSize = (size.value * 0.34f).sp,
                fontWeight = FontWeight.SemiBold,
            )
            else -> Icon(
                imageVector = coreIcon(symbol),
                contentDescription = null,
                tint = colors.secondary,
                modifier = Modifier.size(size * 0.38f),
            )
        }
    }
}

/**
 * A remote picture, fitted by default or cropped when [crop] is set. Until the picture is
 * loaded, a rounded placeholder fills the modifier's area.
 */
@Composable
fun CoreRemoteImage(url: String, modifier: Modifier = Modifier, crop: Boolean = false) {
    val colors = Starlings.colors
    val image by produceState(initialValue = CorePictures.cached(url), url) {
        value = CorePictures.load(url)
    }
    val bitmap = image
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            contentScale = if (crop) ContentScale.Crop else ContentScale.Fit,
            modifier = modifier,
        )
    } else {
        // The placeholder has no size of its own, so it is only as large as the caller's modifier
        // makes it.
        val held = modifier.background(colors.elevated, RoundedCornerShape(8.dp))
        Box(held)
    }
}
