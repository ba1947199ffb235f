/*
 * Builds the background bitmap for an effect from the session's images, returning null when
 * building throws.
 */
package work.starlings.android

import android.graphics.Bitmap

import work.starlings.android.background.BackgroundEffect

fun plateBackground(session: CallSession, effect: BackgroundEffect): Bitmap? = runCatching {
  session.backgroundEffects.plate(effect, session.workspaceBackgrounds, session.customBackground)
}.getOrNull()
