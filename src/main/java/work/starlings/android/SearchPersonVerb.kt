package work.starlings.android

/**
 * The verbs a person offers.
 */
enum class SearchPersonVerb(val wire: String, val title: String) {
    /**
     * title feeds SearchRowVerb.Person.title.
     */
    MESSAGE("message", "Message"),
    WAVE("wave", "Wave"),
    CALL("call", "Call");
}
