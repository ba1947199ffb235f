/*
 * Stand-in for the device's Contacts Provider (authority com.android.contacts), which the host has
 * none of: the address book's email rows (a name and an address each) in an in-memory SQLite table,
 * added through Email.CONTENT_URI and read back through it. Register it on the host with
 * `Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)`.
 */
package work.starlings.stubs.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email

class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, ${Email.DISPLAY_NAME} TEXT, ${Email.ADDRESS} TEXT)")
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor =
        db.query("emails", projection, selection, args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(Email.CONTENT_URI, db.insert("emails", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        db.update("emails", values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = db.delete("emails", selection, args)

    override fun getType(uri: Uri): String? = null
}
