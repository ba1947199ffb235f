package work.starlings.android.workspace.team

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import androidx.activity.result.contract.ActivityResultContracts

/** CaptureVideo capped to 10 min / 25 MiB at high quality, so a reply clip
 * is bounded before it ever uploads. Extras, not guarantees -- a camera app
 * may ignore them. */
internal class RecordClip : ActivityResultContracts.CaptureVideo() {
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 600)
            .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 26214400L)
            .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
}
