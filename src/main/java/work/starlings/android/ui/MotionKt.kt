@file:JvmName("MotionKt")

package work.starlings.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Re-read when the composable enters composition or the context changes, not every recomposition. */
@Composable
fun rememberReduceMotion(): Boolean {
    val context = LocalContext.current
    // A scale change made while this stays composed with the same context is not seen.
    return remember(context) { Motion.reduced(context) }
}
