package work.starlings.android.workspace.team

// Default content type: every item shares the null type.
public class TranscriptItemContentType (private val items: List<TranscriptRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Out-of-range indices still throw here, even though the row is discarded.
        items[index]
        return null
    }
}
