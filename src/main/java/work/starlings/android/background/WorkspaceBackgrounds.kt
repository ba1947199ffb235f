/*
 * Keeps one origin's background profile and optional image, loaded from that origin's descriptor
 * and cached in shared preferences under origin-scoped keys. refresh() fetches the descriptor at
 * most once per 30 seconds and reuses the current image while the image URL is unchanged. It then
 * publishes the profile through a StateFlow and persists it. Both requests reject any response
 * whose final URL, after redirects, leaves the configured origin. Until a refresh succeeds,
 * preferredEffect and tonePair read the cached profile.
 */
package work.starlings.android.background

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import work.starlings.android.Workspaces
import work.starlings.contracts.WorkspaceBackgroundProfile
import work.starlings.contracts.WorkspaceDescriptor
import work.starlings.contracts.wireJson
import java.util.concurrent.TimeUnit

class WorkspaceBackgrounds(
    context: Context,
    private val origin: String = Workspaces.active.webOrigin,
) {
    companion object {
        const val DESCRIPTOR_VERSION = 1L
        const val DESCRIPTOR_ROUTE = "GET /.well-known/meet"
        const val DESCRIPTOR_PATH = "/.well-known/meet"

        /**
         * Drops the scheme's default port, so https on 443 and https with no port give the same
         * string, while port 8443 stays in it.
         */
        fun originOf(url: HttpUrl): String {
            val default =HttpUrl.defaultPort(url.scheme)
            return if (url.port == default) {
                "${url.scheme}://${url.host}"
            } else {
                "${url.scheme}://${url.host}:${url.port}"
            }
        }
    }

    private val prefs = context.applicationContext.getSharedPreferences("backgrounds", Context.MODE_PRIVATE)
    private val http = OkHttpClient.Builder().followRedirects(true).build()
    private var readAt = 0L
    /**
     * Seeded from the stored profile before any network call, so prefs must be initialised above
     * this line.
     */
    private val _profile = MutableStateFlow(cachedProfile())
    val profile: StateFlow<WorkspaceBackgroundProfile?> = _profile.asStateFlow()

    /**
     * Written on the IO dispatcher in refresh and read from other threads, so it is volatile.
     */
    @Volatile
    var image: Bitmap? = null
        private set

    /**
     * A null stored choice is still passed to select, which decides the fallback from the profile.
     */
    fun preferredEffect(hasCustomImage: Boolean): BackgroundEffect =
        BackgroundEffect.resolve(
            BackgroundEffect.select(prefs.getString(key("choice"), null), _profile.value),
            hasCustomImage,
            image != null,
        )

    fun tonePair(tone: BackgroundTone): TonePair = BackgroundGalleryRegistry.tonePair(tone, _profile.value)

    fun remember(effect: BackgroundEffect) {
        prefs.edit().putString(key("choice"), BackgroundEffect.encode(effect)).apply()
    }

    suspend fun refresh() = withContext(Dispatchers.IO) {
        val now = SystemClock.elapsedRealtime()
        // readAt is set only after a full success, so failed or empty refreshes retry on the next
        // call.
        if (readAt != 0L && now - readAt < 30_000) return@withContext
        val origin = origin.toHttpUrlOrNull() ?: return@withContext
        // Network, redirect or parse failures are swallowed, leaving the current profile and image
        // in place.
        val descriptor = runCatching { readDescriptor(origin) }.getOrNull() ?: return@withContext
        val next = descriptor.brand.backgrounds ?: return@withContext
        val cached = if (_profile.value?.imageUrl == next.imageUrl) image else null
        val fetched = cached ?: next.imageUrl?.let { runCatching { readPicture(it) }.getOrNull() }
        // The image is assigned before the profile is published, so collectors of profile already
        // see the matching image.
        image = fetched
        readAt = SystemClock.elapsedRealtime()
        _profile.value = next
        prefs.edit()
            .putString(key("profile"), wireJson.encodeToString(WorkspaceBackgroundProfile.serializer(), next))
            .apply()
    }

    /**
     * Blocking call that can throw from execute; refresh runs it on the IO dispatcher inside
     * runCatching.
     */
    fun readDescriptor(
        base: HttpUrl = origin.toHttpUrl(),
    ): WorkspaceDescriptor? {
        // An absolute path replaces the base URL's path, so the descriptor is always read from the
        // origin root.
        val url = base.resolve(DESCRIPTOR_PATH) ?: return null
        val request = Request.Builder().url(url).header("Accept", "application/json").build()
        http.newBuilder().callTimeout(10, TimeUnit.SECONDS).build().newCall(request).execute().use { response ->
            if (response.code != 200) return null
            if (originOf(response.request.url) != originOf(base)) return null
            val bytes = response.body?.bytes() ?: return null
            // The 64 KiB cap is checked after the whole body has been read.
            if (bytes.size > 64 * 1024) return null
            val parsed = runCatching {
                wireJson.decodeFromString(WorkspaceDescriptor.serializer(), bytes.decodeToString())
            }.getOrNull()
            // Only descriptors with version 1 are accepted; other versions give null.
            return parsed?.takeIf { it.version == DESCRIPTOR_VERSION }
        }
    }

    private fun readPicture(raw: String): Bitmap? {
        val url = raw.toHttpUrlOrNull() ?: return null
        val origin = origin.toHttpUrlOrNull() ?: return null
        if (originOf(url) != originOf(origin)) return null
        http.newBuilder().callTimeout(15, TimeUnit.SECONDS).build().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.code != 200 || originOf(response.request.url) != originOf(origin)) return null
            val contentType = response.body?.contentType()?.let { "${it.type}/${it.subtype}" }
            if (contentType !in setOf("image/png", "image/jpeg", "image/webp")) return null
            // An unknown length is reported as -1 and passes here, so the actual byte count is
            // checked again below.
            if ((response.body?.contentLength() ?: -1L) > 12L shl 20) return null
            val bytes = response.body?.bytes() ?: return null
            if (bytes.size > 12 shl 20) return null
            // The first decode reads only the dimensions without allocating pixels, e.g. 1920x1080
            // is rejected before the full decode while 1280x720 passes.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outWidth > 1280 || bounds.outHeight > 720) return null
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    /**
     * Missing or unparseable stored JSON yields null instead of throwing.
     */
    private fun cachedProfile(): WorkspaceBackgroundProfile? = prefs.getString(key("profile"), null)?.let {
        runCatching { wireJson.decodeFromString(WorkspaceBackgroundProfile.serializer(), it) }.getOrNull()
    }

    /**
     * Including the origin gives each workspace its own stored choice and profile.
     */
    private fun key(suffix: String): String = "meet.background.$origin.$suffix"
}
