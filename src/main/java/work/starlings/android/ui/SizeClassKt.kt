@file:JvmName("SizeClassKt")

package work.starlings.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

/**
 * The width class composables use for layout decisions.
 *
 * The default is compact.
 */
val LocalHorizontalSizeClass = compositionLocalOf { HorizontalSizeClass.COMPACT }

/**
 * Without a provider the compact default applies, so this is false.
 */
@Composable
fun isRegularWidth(): Boolean = LocalHorizontalSizeClass.current == HorizontalSizeClass.REGULAR
