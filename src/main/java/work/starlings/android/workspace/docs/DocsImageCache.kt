package work.starlings.android.workspace.docs

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap

/**
 * Decoded-bitmap memory cache for the docs pane, bounded by a single byte budget.
 *
 * Keys are namespaced so unrelated callers never collide (see [DocsImageKeys]). Process-scoped,
 * so it survives note navigation but not process death. Eviction is LRU, with each entry sized
 * by its bitmap's byte count.
 */
internal object DocsImageCache {

    // 48 MB.
    private const val BUDGET_BYTES = 48 * 1024 * 1024

    /**
     * maxSize is counted in sizeOf's unit, here bytes: 48 × 1024 × 1024 = 50,331,648.
     */
    val shared: LruCache<String, ImageBitmap> =
        object : LruCache<String, ImageBitmap>(BUDGET_BYTES) {
            // An entry's size must not change while it is cached.
            override fun sizeOf(key: String, value: ImageBitmap): Int =
                value.asAndroidBitmap().byteCount
        }
}
