package work.starlings.android.keep.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.starlings.android.R
import work.starlings.android.keep.KeepItemBody

/**
 * Pull a QR code out of a picked item photo. [KeepQR.decode] runs on
 * [Dispatchers.Default], so this doesn't stall the UI. When the photo had
 * no QR code, the user is told so.
 */
internal suspend fun readPhotoQr(
    context: Context,
    uri: Uri,
    qrNotice: MutableState<String?>,
    body: MutableState<KeepItemBody>,
    name: MutableState<String>,
) {
    // decode also returns null when the image can't be opened, so that case gets the same notice
    // as a photo with no code.
    val qr = withContext(Dispatchers.Default) { KeepQR.decode(context, uri) }
    if (qr != null) {
        keepItemEditorTook(context, qrNotice, body, name, qr)
    } else {
        qrNotice.value = context.getString(R.string.keep_qr_none_in_photo)
    }
}
