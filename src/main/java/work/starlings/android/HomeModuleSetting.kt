package work.starlings.android

/** One module's place and on/off state in a user's home layout. */
data class HomeModuleSetting(
    val id: String,
    val enabled: Boolean,
)
