package work.starlings.android

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Device-level settings, kept in SharedPreferences and exposed as
 * StateFlows: appearance, home texture and notifications. */
object DeviceSettings {
    const val PREFS = "device_settings"
    const val APPEARANCE_KEY = "meet.appearance.mode"
    const val HOME_TEXTURE_KEY = "meet.home.showsTexture"
    const val ALL_CHANNEL_MESSAGES_KEY = "meet.notifications.allChannelMessages"
    /** Default texture ON. */
    const val HOME_TEXTURE_DEFAULT = true

    /**
     * Stays null until attach() runs. Until then the setters change only the in-memory flows.
     */
    private var prefs: SharedPreferences? = null

    private val _appearance = MutableStateFlow(AppearanceMode.DEFAULT)
    val appearance: StateFlow<AppearanceMode> = _appearance.asStateFlow()

    private val _homeTexture = MutableStateFlow(HOME_TEXTURE_DEFAULT)
    val homeTexture: StateFlow<Boolean> = _homeTexture.asStateFlow()

    private val _allChannelMessages = MutableStateFlow(false)
    val allChannelMessages: StateFlow<Boolean> = _allChannelMessages.asStateFlow()

    /** Loads the stored values from SharedPreferences; a missing value keeps
     * the default (for all-channel messages, the current value). */
    fun attach(context: Context) {
        // The application context is used so this singleton keeps no reference to an Activity.
        val p = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        _appearance.value = AppearanceMode.of(p.getString(APPEARANCE_KEY, null))
        _homeTexture.value = p.getBoolean(HOME_TEXTURE_KEY, HOME_TEXTURE_DEFAULT)
        // The fallback is the current flow value, so a choice made before attach() survives when
        // nothing is stored.
        _allChannelMessages.value = p.getBoolean(ALL_CHANNEL_MESSAGES_KEY, _allChannelMessages.value)
    }

    // Setters update the flow and persist only once attach() has run.

    fun setAppearance(mode: AppearanceMode) {
        _appearance.value = mode
        // The flow is updated first so observers see the change at once. apply() persists
        // asynchronously.
        prefs?.edit()?.putString(APPEARANCE_KEY, mode.raw)?.apply()
    }
    fun setHomeTexture(on: Boolean) {
        _homeTexture.value = on
        prefs?.edit()?.putBoolean(HOME_TEXTURE_KEY, on)?.apply()
    }
    fun setAllChannelMessages(on: Boolean) {
        _allChannelMessages.value = on
        prefs?.edit()?.putBoolean(ALL_CHANNEL_MESSAGES_KEY, on)?.apply()
    }
}
