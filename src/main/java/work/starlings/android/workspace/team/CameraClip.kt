package work.starlings.android.workspace.team

import android.media.MediaMetadataRetriever

/** A recorded video clip as a composer capture, with its frame size when it can be read. */
object CameraClip {
    fun capture(bytes: ByteArray): ComposerCapture {
        val retriever = MediaMetadataRetriever()
        val size = runCatching {
            retriever.setDataSource(ByteArrayMediaSource(bytes))
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toLongOrNull()
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toLongOrNull()
            width to height
        }.getOrNull()
        runCatching { retriever.release() }
        return ComposerCapture("video.mp4", "video/mp4", bytes, size?.first, size?.second)
    }

    private class ByteArrayMediaSource(private val bytes: ByteArray) : android.media.MediaDataSource() {
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            if (position >= bytes.size) return -1
            val count = minOf(size.toLong(), bytes.size - position).toInt()
            System.arraycopy(bytes, position.toInt(), buffer, offset, count)
            return count
        }

        override fun getSize(): Long = bytes.size.toLong()

        override fun close() {}
    }
}
