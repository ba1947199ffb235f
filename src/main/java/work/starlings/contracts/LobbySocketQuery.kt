/*
 * Turns a lobby socket request into ordered query pairs: request_id first, then token.
 */
package work.starlings.contracts

data class LobbySocketQuery(val requestId: String, val token: String) {
    fun queryItems(): List<Pair<String, String>> = buildList {
        add("request_id" to requestId)
        add("token" to token)
    }
}
