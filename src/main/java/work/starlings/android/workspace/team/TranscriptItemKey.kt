package work.starlings.android.workspace.team

// Maps a list index to the caller's key for the item at that index.
public class TranscriptItemKey(private val key: (Int, TranscriptRow) -> Any?, private val items: List<TranscriptRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must be a valid index into items; the key may be null.
        return key(index, items[index])
    }
}
