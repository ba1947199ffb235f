/*
 * Exposes one store's searchOrganizations as a two-argument suspending function value that takes a
 * query string. The untyped invoke casts its arguments and passes them to the typed invoke, which
 * calls the receiver.
 */
package work.starlings.android.workspace.work;

import java.util.List;

import kotlin.Pair;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Suspending reference to {@link WorkStore}'s searchOrganizations, bound to a store instance. */
final class SearchOrganizationsFunction extends FunctionReferenceImpl implements Function2, SuspendFunction {
    SearchOrganizationsFunction(Object receiver) {
        // Arity 2 counts the query plus the continuation that every suspending call carries.
        super(
                2,
                receiver,
                WorkStore.class,
                "searchOrganizations",
                "searchOrganizations(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    @Override
    public Object invoke(Object query, Object continuation) {
        // A query that is not a String fails here with ClassCastException.
        return invoke((String) query, (Continuation) continuation);
    }

    public final Object invoke(String query, Continuation<? super List<Pair<String, String>>> continuation) {
        // The result may be the coroutine suspension marker rather than the finished list of
        // pairs, and the caller's continuation receives the list later.
        return ((WorkStore) receiver).searchOrganizations(query, continuation);
    }
}
