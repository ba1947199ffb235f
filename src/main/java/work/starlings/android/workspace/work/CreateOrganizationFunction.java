/*
 * Exposes one store's createOrganization as a two-argument suspending function value. The untyped
 * invoke casts its arguments and forwards them to the typed invoke, which calls the receiver.
 */
package work.starlings.android.workspace.work;

import kotlin.Pair;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Suspending reference to {@link WorkStore}'s createOrganization, bound to a store instance. */
final class CreateOrganizationFunction extends FunctionReferenceImpl implements Function2, SuspendFunction {
    CreateOrganizationFunction(Object receiver) {
        // Arity 2 counts the name plus the continuation that every suspending call carries.
        super(
                2,
                receiver,
                WorkStore.class,
                "createOrganization",
                "createOrganization(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                0);
    }

    @Override
    public Object invoke(Object name, Object continuation) {
        // A name that is not a String fails here with ClassCastException.
        return invoke((String) name, (Continuation) continuation);
    }

    public final Object invoke(String name, Continuation<? super Pair<String, String>> continuation) {
        // The result is whatever createOrganization returns, which may be the coroutine suspension
        // marker instead of the finished Pair.
        return ((WorkStore) receiver).createOrganization(name, continuation);
    }
}
