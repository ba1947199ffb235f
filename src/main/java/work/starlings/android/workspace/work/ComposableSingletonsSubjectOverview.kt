/*
 * Supplies the fixed pieces of a subject overview as composable lambdas stored once in an object:
 * notes for empty states read from string resources, small leading icons and marks, and a trailing
 * list spacer. All but the last take no receiver, so they fit any slot typed @Composable () ->
 * Unit, while the spacer needs LazyItemScope. Each is a val, so every read returns the same
 * instance and callers pass an unchanged argument on each recomposition.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkMark
import work.starlings.android.ui.WorkNote

internal object `ComposableSingletons$SubjectOverviewKt` {
    /**
     * Resolves the text at composition time through stringResource, so the note follows the
     * current locale and configuration.
     */
    internal val `lambda$1784597073`: @Composable () -> Unit =
        { WorkNote(stringResource(R.string.work_no_agent)) }

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative. The 18
     * dp size and secondary tint match the CallSplit icon below.
     */
    internal val `lambda$-1138920216`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Person,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Starlings.colors.secondary,
        )
    }

    internal val `lambda$1981862195`: @Composable () -> Unit =
        { WorkNote(stringResource(R.string.work_no_subject_contacts)) }

    internal val `lambda$810659122`: @Composable () -> Unit =
        { WorkMark(Icons.Outlined.RequestQuote) }

    internal val `lambda$-1122772551`: @Composable () -> Unit =
        { WorkNote(stringResource(R.string.work_no_offers)) }

    internal val `lambda$-419071890`: @Composable () -> Unit =
        { WorkMark(Icons.Outlined.Key) }

    internal val `lambda$-1453220038`: @Composable () -> Unit =
        { WorkNote(stringResource(R.string.work_no_licenses)) }

    internal val `lambda$1940740446`: @Composable () -> Unit =
        { WorkMark(Icons.Outlined.Verified) }

    internal val `lambda$1704936815`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.CallSplit,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Starlings.colors.secondary,
        )
    }

    internal val `lambda$863464425`: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.padding(bottom = 24.dp)) }
}
