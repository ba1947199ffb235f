/*
 * Exposes an account flow as a Boolean flow, emitting true for each SignedIn account and false for
 * any other.
 */
package work.starlings.android.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import work.starlings.android.Account

// The signed-in projection of the account stream.
internal class SignedInFlow(private val source: Flow<Account>) : Flow<Boolean> {
    /**
     * Each collect starts a new collection of the source, and repeated values are passed on
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = source.collect(SignedInCollector(collector))
}
