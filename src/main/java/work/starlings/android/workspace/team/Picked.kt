/*
 * Holds one picked image's bytes, with its content type and optional dimensions.
 */
package work.starlings.android.workspace.team

private data class Picked(
    val name: String,
    val contentType: String,
    val data: ByteArray,
    val width: Long?,
    val height: Long?,
)
