package work.starlings.android

/** Where a calendar's data comes from. */
enum class CalSource { GOOGLE, SUBSCRIPTION, DEVICE }
