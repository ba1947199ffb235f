package work.starlings.android.ui

/** How a toast reads: a plain note, a confirmation, or an error with a copy button. */
enum class ToastTone { NEUTRAL, SUCCESS, DANGER }
