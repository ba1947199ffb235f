package work.starlings.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import work.starlings.android.ParticipantInitials
import work.starlings.android.StarlingsTokens

// - PeerAvatar: yuvarlak dolgu üstünde baş harfler; fotoğraf varsa yuvarlak
//   kırpılmış olarak üstüne çizilir.
// - GlyphMark: ekip simgesi yuvarlağı.
// - SidebarRow: satır düzeni (başlık/altyazı/okunmamış noktası).

/**
 * Kişi avatarı: baş harfleri yuvarlak dolgu üstünde;
 * `picture` varsa fotoğrafı çevreler.
 */
@Composable
fun PeerAvatar(
    name: String,
    dot: PresenceDot,
    modifier: Modifier = Modifier,
    diameter: Dp = 40.dp,
    picture: ImageBitmap? = null,
    /**
     * İsteğe bağlı yüz: verilirse baş harfler ve `picture` yerine çizilir.
     */
    face: (@Composable () -> Unit)? = null,
) {
    val c = Starlings.colors
    // Kutu `diameter`'da sabit kalır; durum işareti sağ alt köşeye çapalanır.
    // `clearAndSetSemantics {}` avatarı erişilebilirlik ağacından çıkarır.
    Box(
        modifier = modifier.size(diameter).clearAndSetSemantics { },
        contentAlignment = Alignment.TopStart,
    ) {
        // A supplied face replaces the fill, initials and photo entirely. The presence dot below
        // is still drawn over it.
        if (face != null) {
            face()
        } else {
            Box(
                modifier = Modifier.size(diameter).background(c.elevated, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                val initials = ParticipantInitials.make(name)
                // At the default 40dp diameter, subheadline is used. At 32dp, for example, the
                // smaller caption2 keeps the initials inside the circle.
                val style = (if (diameter >= 36.dp) StarlingsType.subheadline else StarlingsType.caption2)
                    .copy(fontWeight = FontWeight.SemiBold)
                Text(text = initials, style = style, color = c.secondary)
                // The photo is drawn after the initials in the same circle, so it covers them.
                // Without a photo, the initials stay visible.
                if (picture != null) {
                    Image(
                        bitmap = picture,
                        contentDescription = null,
                        modifier = Modifier.size(diameter).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        // The dot is drawn last so it stays on top of the face or photo. With NONE, nothing is
        // drawn and the avatar keeps its full circle.
        if (dot != PresenceDot.NONE) {
            val dotColor = when (dot) {
                PresenceDot.IN_MEETING -> StarlingsTokens.color("presenceInMeeting", c.dark)
                PresenceDot.BUSY -> StarlingsTokens.color("presenceBusy", c.dark)
                // Compositing half-alpha secondary over the panel colour gives an opaque colour,
                // so the avatar does not show through the DND dot.
                PresenceDot.DND -> c.secondary.copy(alpha = 0.5f).compositeOver(c.panel)
                PresenceDot.AVAILABLE, PresenceDot.ACTIVE -> c.accent
                PresenceDot.NONE -> Color.Transparent
            }
            // The 2dp panel-coloured border is drawn inside the 12dp box, leaving an 8dp fill. The
            // 6dp camera icon fits within it and sets the dot off from the avatar edge.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(12.dp)
                    .background(dotColor, CircleShape)
                    .border(2.dp, c.panel, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (dot == PresenceDot.IN_MEETING) {
                    Icon(
                        imageVector = Icons.Filled.Videocam,
                        contentDescription = null,
                        modifier = Modifier.size(6.dp),
                        tint = c.panel,
                    )
                }
            }
        }
    }
}

/**
 * Okunmamış noktası — yalnız renk dolgulu yuvarlak.
 */
@Composable
fun UnreadDot(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(9.dp)
            .background(Starlings.colors.primary, CircleShape)
            // clearAndSetSemantics: dekoratif dolgu daireyi erişilebilirlik ağacından
            // çıkarır.
            .clearAndSetSemantics { },
    )
}

/** Ekip simgesi yuvarlağı (varsayılan simge Groups). */
@Composable
fun GlyphMark(icon: ImageVector = Icons.Filled.Groups, modifier: Modifier = Modifier) {
    val c = Starlings.colors
    Box(
        modifier = modifier
            .size(40.dp)
            .background(c.elevated, CircleShape)
            // clearAndSetSemantics: dekoratif simge yuvarlağını erişilebilirlik
            // ağacından çıkarır.
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.secondary)
    }
}

/**
 * Konuşma listesi satırı: solda `leading` ögesi, ortada başlık ve altında
 * açıklama, sağda okunmamış noktası.
 */
@Composable
fun SidebarRow(
    title: String,
    subtitle: String,
    hasUnread: Boolean,
    modifier: Modifier = Modifier,
    leading: @Composable () -> Unit,
) {
    val c = Starlings.colors
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = StarlingsType.body.copy(fontWeight = if (hasUnread) FontWeight.SemiBold else FontWeight.Medium),
                color = c.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty subtitle adds no Text, so no 2dp gap is added and the title is centred
            // alone.
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    style = StarlingsType.caption,
                    color = c.secondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (hasUnread) {
            // Arrangement.spacedBy adds 12dp around every child, even a zero-width one. This
            // spacer therefore places the dot 24dp from the text column instead of 12dp.
            Spacer(Modifier.width(0.dp))
            UnreadDot()
        }
    }
}
