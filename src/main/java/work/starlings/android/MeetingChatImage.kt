package work.starlings.android

import java.net.URI

/**
 * Meeting chat images: recognising the source's own image URL and judging the bytes.
 */
object MeetingChatImage {
  /** Above this the bytes are refused. */
  const val MAX_BYTES = 8 * 1024 * 1024

  /** An image id: 32 lowercase hex digits. */
  private val hexId = Regex("^[0-9a-f]{32}$")

  /**
   * The image id a chat `text` refers to in this meeting, or null.
   *
   * The whole text must be the URL, with an http(s) scheme, an authority, no query and
   * no fragment, and its path must be this meeting's image route followed by the id.
   */
  fun idOf(text: String, room: String, meetingId: String): String? {
    val t = text.trim()
    // Any inner whitespace means the text is more than a bare URL, so it is refused.
    if (t.isEmpty() || t.any(Char::isWhitespace)) return null
    val url = runCatching { URI(t) }.getOrNull() ?: return null
    val scheme = url.scheme?.lowercase() ?: return null
    if (scheme != "https" && scheme != "http") return null
    if (url.rawAuthority.isNullOrEmpty()) return null
    if (url.rawQuery != null || url.rawFragment != null) return null
    val path = url.rawPath ?: return null
    // The room and meeting id are matched against the raw path, so encoded characters must match
    // exactly.
    val prefix = "/api/rooms/$room/meetings/$meetingId/chat-images/"
    if (!path.startsWith(prefix)) return null
    val id = path.substring(prefix.length)
    // The anchored pattern rejects uppercase hex, extra path segments and a trailing slash.
    return id.takeIf(hexId::matches)
  }

  /**
   * The MIME type of [head] (the first bytes of the body), or null if they are not an
   * image this client will show. It is judged by the magic bytes.
   */
  fun contentType(head: ByteArray): String? {
    // Kotlin bytes are signed; masking gives 0..255, so 0xff compares as 255 rather than -1.
    fun at(i: Int) = head[i].toInt() and 0xff
    fun ascii(i: Int, s: String) = s.indices.all { at(i + it) == s[it].code }
    // The WEBP check reads up to index 11, so shorter heads cannot be judged.
    if (head.size < 12) return null
    return when {
      at(0) == 0xff && at(1) == 0xd8 && at(2) == 0xff -> "image/jpeg"
      listOf(0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a).withIndex().all { (i, b) -> at(i) == b } ->
        "image/png"
      // Bytes 4 to 7 of a RIFF header are a size field and are skipped.
      ascii(0, "RIFF") && ascii(8, "WEBP") -> "image/webp"
      ascii(0, "GIF87a") || ascii(0, "GIF89a") -> "image/gif"
      else -> null
    }
  }

  /**
   * Why these bytes are not to be handed to a decoder, or null. The size is checked
   * first, then the magic bytes.
   */
  fun refusal(data: ByteArray): Refusal? =
    when {
      // Size wins, so an oversized body is TOO_LARGE even when its type is also wrong.
      data.size > MAX_BYTES -> Refusal.TOO_LARGE
      contentType(data) == null -> Refusal.WRONG_TYPE
      else -> null
    }

  enum class Refusal { TOO_LARGE, WRONG_TYPE }

  /** The path an image is served from, without a host. */
  fun path(room: String, meetingId: String, id: String) =
    "/api/rooms/$room/meetings/$meetingId/chat-images/$id"
}
