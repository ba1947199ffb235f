package work.starlings.android.testing

import androidx.core.content.FileProvider

/**
 * FileProvider keeps each authority's roots in a static cache, taken from the first test's data
 * directory; Robolectric gives every test a new one. Tests that share files forget the roots first.
 */
fun forgetSharedFileRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    synchronized(cache.get(null)!!) { (cache.get(null) as MutableMap<*, *>).clear() }
}
