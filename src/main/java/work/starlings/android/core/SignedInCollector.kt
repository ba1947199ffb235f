package work.starlings.android.core

import kotlinx.coroutines.flow.FlowCollector
import work.starlings.android.Account

// Maps the signed-in slice of the account stream onto the returned flow's collector.
internal class SignedInCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Account> {
    /**
     * Every account emission is forwarded, so repeated signed-in states arrive as repeated true
     * values.
     */
    override suspend fun emit(value: Account) = collector.emit(value is Account.SignedIn)
}
