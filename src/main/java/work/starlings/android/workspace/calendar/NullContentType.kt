package work.starlings.android.workspace.calendar

/** Content type for strip items: none. */
private object NullContentType : (Any?) -> Any? {
    /**
     * Returning null puts every strip item in one shared content type.
     */
    override fun invoke(it: Any?): Any? = null
}
