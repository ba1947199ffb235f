/*
 * Compose pieces for Home cards: a caption label, a filled-row modifier, a decorative icon tile, a
 * loading skeleton and an attendee face strip. The skeleton builds its placeholder rows from the
 * same homeRow modifier that real rows can use, with pill-shaped bars standing in for text. The
 * face strip decides how many faces fit and draws each one through a private avatar that shows the
 * attendee's reply. Decorative and placeholder parts clear their semantics, so screen readers skip
 * them. All colours come from Starlings.colors, which is read during composition.
 */
package work.starlings.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.math.round
import work.starlings.android.ParticipantInitials

/** Small bold caption label for Home cards. */
@Composable
fun HomeCardLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        color = Starlings.colors.secondary,
        style = StarlingsType.caption.copy(fontWeight = FontWeight.Bold),
        modifier = modifier,
    )
}

/** Full-width filled row with rounded corners and inner padding. */
fun Modifier.homeRow(fill: Color): Modifier =
    fillMaxWidth()
        .background(fill, RoundedCornerShape(StarlingsRadius.field))
        .padding(12.dp)

/** Decorative icon mark on a tinted tile, hidden from accessibility. */
@Composable
fun CompactMark(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    round: Boolean = false,
    size: Dp = 24.dp,
    tint: Color = Starlings.colors.secondary,
) {
    val colors = Starlings.colors
    Box(
        modifier
            .size(size)
            .background(colors.canvas.copy(alpha = 0.6f), if (round) CircleShape else RoundedCornerShape(6.dp))
            .clearAndSetSemantics {},
        Alignment.Center,
    ) {
        // The icon fills 60% of the tile, so a 24dp tile holds a 14.4dp icon. Its content
        // description is null because the tile clears its semantics anyway.
        Icon(icon, null, Modifier.size(size * 0.6f), tint = tint)
    }
}

/** Skeleton placeholder for a Home card while its rows load. */
@Composable
fun HomeLoadingCard(rows: Int, rowHeight: Dp, modifier: Modifier = Modifier) {
    val colors = Starlings.colors
    StarlingsCard(modifier.clearAndSetSemantics {}) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weighted spacer pushes the second bar to the far end, which matches a card
                // header with a label on the left and a short value on the right.
                Bar(92.dp, 10.dp); Spacer(Modifier.weight(1f)); Bar(44.dp, 10.dp)
            }
            // If rows is zero or negative, repeat does nothing and only the header bars are drawn.
            repeat(rows) {
                // heightIn comes before homeRow's padding, so the minimum height applies to the
                // whole filled row, padding included.
                Row(Modifier.heightIn(min = rowHeight).homeRow(colors.elevated), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(16.dp).background(colors.border, RoundedCornerShape(5.dp)))
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { Bar(150.dp, 10.dp); Bar(218.dp, 8.dp) }
                }
            }
        }
    }
}

@Composable
private fun Bar(width: Dp, height: Dp) {
    // CircleShape on a wide, short box gives rounded pill ends. A 150×10 bar, for example, has 5dp
    // end radii.
    Box(Modifier.width(width).size(width, height).background(Starlings.colors.border, CircleShape))
}

/** A day row's face strip: up to five attendees, otherwise four plus an overflow count. */
@Composable
fun AttendeeStack(faces: List<AttendeeFace>, modifier: Modifier = Modifier, size: Dp = 22.dp) {
    val colors = Starlings.colors
    // At most five slots are ever drawn. Five faces are all shown; six give four faces plus "+2";
    // seven give four plus "+3".
    val overflow = if (faces.size > 5) faces.size - 4 else 0
    val shown = if (overflow > 0) faces.take(4) else faces
    // Neighbouring faces overlap by a fifth of their size.
    val overlap = round(size.value * 0.2f).dp
    // The negative spacing pulls each item left by the overlap. At the default 22dp, 22×0.2=4.4
    // rounds to 4dp.
    Row(modifier.clearAndSetSemantics {}, horizontalArrangement = Arrangement.spacedBy(-overlap), verticalAlignment = Alignment.Top) {
        shown.forEachIndexed { index, face ->
            AttendeeAvatar(face, size, Modifier.zIndex((shown.size - index).toFloat()))
        }
        if (overflow > 0) {
            // The overflow bubble uses the same size and panel border as an avatar, so it lines up
            // with the faces and overlaps them the same way.
            Box(Modifier.size(size).background(colors.elevated, CircleShape).border(1.5.dp, colors.panel, CircleShape), Alignment.Center) {
                Text("+$overflow", color = colors.secondary, style = StarlingsType.caption2.copy(fontSize = 9.sp, fontWeight = FontWeight.SemiBold))
            }
        }
    }
}

@Composable
private fun AttendeeAvatar(face: AttendeeFace, size: Dp, modifier: Modifier = Modifier) {
    val colors = Starlings.colors
    // Declined attendees are drawn at 55% opacity, and this includes their badge. TopStart keeps
    // the circle at the top-left while the badge is aligned on its own.
    Box(modifier.size(size).alpha(if (face.reply == AttendeeReply.DECLINED) 0.55f else 1f), Alignment.TopStart) {
        // For members, a second, thinner ring is drawn 1.5dp inside the outer border.
        Box(
            Modifier.size(size).background(colors.elevated, CircleShape).border(1.5.dp, colors.panel, CircleShape)
                .then(
                    if (face.isMember) Modifier.padding(1.5.dp).border(1.dp, colors.secondary.copy(alpha = 0.6f), CircleShape)
                    else Modifier
                ),
            Alignment.Center,
        ) {
            Text(ParticipantInitials.make(face.name), color = colors.secondary, style = StarlingsType.caption2.copy(fontSize = 8.sp, fontWeight = FontWeight.SemiBold))
        }
        // Accepted replies get no badge. Any other reply gets a 10dp panel-coloured disc on the
        // bottom-end corner, over the circle.
        if (face.reply != AttendeeReply.ACCEPTED) {
            Box(Modifier.align(Alignment.BottomEnd).size(10.dp).background(colors.panel, CircleShape), Alignment.Center) {
                // A reply that is neither declined nor tentative, and not accepted, shows a hollow
                // 5dp ring.
                when (face.reply) {
                    AttendeeReply.DECLINED -> Icon(Icons.Filled.Close, null, Modifier.size(7.dp), tint = colors.primary)
                    AttendeeReply.TENTATIVE -> Icon(Icons.Filled.QuestionMark, null, Modifier.size(7.dp), tint = colors.primary)
                    else -> Box(Modifier.padding(2.5.dp).size(5.dp).border(1.dp, colors.primary, CircleShape))
                }
            }
        }
    }
}
