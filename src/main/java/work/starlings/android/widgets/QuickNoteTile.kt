package work.starlings.android.widgets

/** Tile that starts a new quick note. */
class QuickNoteTile : LaunchActionTile(LaunchAction.NEW_QUICK_NOTE)
