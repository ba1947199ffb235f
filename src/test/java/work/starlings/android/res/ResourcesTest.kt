/*
 * Checks that the app's packaged resources resolve as the code uses them under Robolectric:
 * formatted strings and plurals, the widget provider XML naming its initial layout, and the
 * FileProvider roots that turn files under the app's directories into content URIs. Each test
 * reads straight from the application context, and forgetSharedFileRoots runs before every test.
 */
package work.starlings.android.res

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser
import work.starlings.android.R
import work.starlings.android.testing.forgetSharedFileRoots

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun freshRoots() = forgetSharedFileRoots()

    @Test fun textsFormatTheirArguments() {
        val r = context.resources
        // The plural's quantity picks the form (1 takes the singular, 4 the plural) and the last
        // argument fills the number into it.
        assertEquals("+3 more", r.getString(R.string.widget_more, 3))
        assertEquals("1 document", r.getQuantityString(R.plurals.docs_document_count, 1, 1))
        assertEquals("4 documents", r.getQuantityString(R.plurals.docs_document_count, 4, 4))
        assertTrue(r.getStringArray(R.array.shortcut_new_note_names).isNotEmpty())
    }

    @Test fun widgetInfoNamesGlanceLoadingLayout() {
        val xml = context.resources.getXml(R.xml.widget_next)
        // The parser starts before the document, so events are skipped until the first start tag,
        // the root element.
        while (xml.eventType != XmlPullParser.START_TAG) xml.next()
        assertEquals("appwidget-provider", xml.name)
        // A missing attribute gives the default 0, and getResourceEntryName rejects 0 with an
        // exception, so the test fails either way.
        val layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
        assertEquals("glance_default_loading_layout", context.resources.getResourceEntryName(layout))
    }

    @Test fun fileProviderSharesCallLogsAndTranscripts() {
        // The authority is the package name plus ".files"; FileProvider only resolves an authority
        // declared for the app.
        val authority = "${context.packageName}.files"
        val log = FileProvider.getUriForFile(context, authority, File(context.filesDir, "diagnostics/call.json"))
        val transcript = FileProvider.getUriForFile(context, authority, File(context.cacheDir, "transcripts/t.md"))
        assertEquals("content://$authority/diagnostics/call.json", log.toString())
        assertEquals("content://$authority/transcripts/t.md", transcript.toString())
    }
}
